/*
 * Models one input field of a layout block: type, label, name, request block, a free-form content
 * map of options and a runtime value. Content keys such as hidden, subproduct_list and, read by
 * the block, equal_to_field steer visibility, sub-product handling and field pairing. The parcel
 * carries only the descriptive fields and content; value, the block back-reference and the view
 * link are left out, so the owning block relinks after unparcelling. toString is cut down to the
 * class name plus one label.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseLayoutField extends BaseModel implements Parcelable {

    public static final String TAG = BaseLayoutField.class.getSimpleName();

    private static final String KEY_TYPE_SUBPRODUCT = "subproduct";
    private static final String KEY_CONTENT_SUBPRODUCT_LIST = "subproduct_list";

    private int layout_block_id;
    /**
     * Starts at -1 until an id is set or read from a parcel.
     */
    private int layout_field_id = -1;
    private String type;
    private String label;
    private String description;
    private String name;
    private String request_block;
    /**
     * Starts empty; setContent may replace it with any map, or with null.
     */
    private Map<String, Object> content = new HashMap<>();
    /**
     * Kept in memory only; neither writeToParcel nor the parcel constructor touches it.
     */
    private Object value;

    /**
     * Back-reference set by the owning block's setFields or updateBlockReferenceInFields.
     */
    private transient BaseLayoutBlock mLayoutBlock;
    private transient LayoutFieldViewInterface mFieldViewInterface;

    public BaseLayoutField() {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRequestBlock() {
        return request_block;
    }

    public void setRequestBlock(String request_block) {
        this.request_block = request_block;
    }

    public int getLayoutFieldId() {
        return layout_field_id;
    }

    public void setLayoutFieldId(int layout_field_id) {
        this.layout_field_id = layout_field_id;
    }

    public int getLayoutBlockId() {
        return layout_block_id;
    }

    public void setLayoutBlockId(int layout_block_id) {
        this.layout_block_id = layout_block_id;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Visible unless content holds hidden as Boolean true; a missing key or null content stays
     * visible.
     */
    public boolean isLayoutFieldVisible() {
        boolean visibility = true;
        if (this.content != null) {
            Boolean hidden = (Boolean) this.content.get("hidden");
            if (hidden != null)
                if (hidden)
                    visibility = false;
        }
        return visibility;
    }

    public void setLayoutBlock(BaseLayoutBlock blb) {
        this.mLayoutBlock = blb;
    }

    public BaseLayoutBlock getLayoutBlock() {
        return this.mLayoutBlock;
    }

    public LayoutFieldViewInterface getFieldView() {
        return mFieldViewInterface;
    }

    public void setFieldViewInterface(LayoutFieldViewInterface fieldViewInterface) {
        this.mFieldViewInterface = fieldViewInterface;
    }

    /**
     * Needs a non-null type; true only for type subproduct whose content has a subproduct_list
     * key, whatever that value is.
     */
    public boolean isSubProductField() {
        return type.equals(KEY_TYPE_SUBPRODUCT) && content.containsKey(KEY_CONTENT_SUBPRODUCT_LIST);
    }

    /**
     * Expects subproduct_list to be an ArrayList of maps and gathers every value of every map,
     * e.g. [{id:3},{id:7}] gives [3, 7]; any other shape gives an empty list.
     */
    public List<Integer> getSubProductIds() {
        List<Integer> result = new ArrayList<>();
        if (content.containsKey(KEY_CONTENT_SUBPRODUCT_LIST)
                && content.get(KEY_CONTENT_SUBPRODUCT_LIST) instanceof ArrayList) {
            ArrayList<HashMap<String, Integer>> subProdList = (ArrayList<HashMap<String, Integer>>) content.get(KEY_CONTENT_SUBPRODUCT_LIST);
            for (HashMap<String, Integer> subProd: subProdList) {
                result.addAll(subProd.values());
            }
        }
        return result;
    }

    /**
     * The parcel holds no file descriptors, so there are no special contents to flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BaseLayoutField> CREATOR = new Parcelable.Creator<BaseLayoutField>() {

        @Override
        public BaseLayoutField[] newArray(int size) {
            return new BaseLayoutField[size];
        }

        @Override
        public BaseLayoutField createFromParcel(Parcel in) {
            return new BaseLayoutField(in);
        }
    };

    /**
     * Reads in writeToParcel's order: five strings, field id, block id, then content into a fresh
     * map using this class's loader.
     */
    private BaseLayoutField(Parcel in) {
        this.type = in.readString();
        this.label = in.readString();
        this.description = in.readString();
        this.name = in.readString();
        this.request_block = in.readString();
        this.layout_field_id = in.readInt();
        this.layout_block_id = in.readInt();

        this.content = new HashMap<>();

        in.readMap(this.content, this.getClass().getClassLoader());
    }

    @Override
    public String toString() {
        // Names the field by label, else name, else type, e.g. BaseLayoutField(Zone), instead of
        // BaseModel's JSON.
        return TAG + "(" + ((this.label != null) ? this.label : (this.name != null) ? this.name : this.type) + ")";
    }

    /**
     * Order must match the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.label);
        dest.writeString(this.description);
        dest.writeString(this.name);
        dest.writeString(this.request_block);
        dest.writeInt(this.layout_field_id);
        dest.writeInt(this.layout_block_id);
        dest.writeMap(this.content);
    }

}
