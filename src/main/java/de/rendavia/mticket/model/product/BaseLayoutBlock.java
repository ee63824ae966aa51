/*
 * Models one block of layout fields for a product and keeps each field pointing back at its block.
 * setFields, also used by the parcel constructor, relinks fields through setSelfInFields, while
 * updateBlockReferenceInFields relinks without its shortcut check. Lookup helpers search the
 * fields by name, visibility, equal_to_field content and sub-product type. The view link is
 * transient and not written to the parcel, so it has to be set again after Gson or parcel restore.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class BaseLayoutBlock extends BaseModel implements Parcelable {

    /**
     * Starts at -1 until an id is set or read from a parcel.
     */
    private int layout_block_id = -1;
    private int product_id;
    private String headline;
    private String hint_text;
    /**
     * May be null; getFields hides that by returning a fresh empty list.
     */
    private List<BaseLayoutField> fields;

    private transient LayoutBlockViewInterface mBlockViewInterface;

    public BaseLayoutBlock() {

    }

    public int getLayoutBlockId() {
        return layout_block_id;
    }

    public void setLayoutBlockId(int layout_block_id) {
        this.layout_block_id = layout_block_id;
    }

    public int getProductId() {
        return product_id;
    }

    public void setProductId(int product_id) {
        this.product_id = product_id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHintText() {
        return hint_text;
    }

    public void setHintText(String hint_text) {
        this.hint_text = hint_text;
    }

    public List<BaseLayoutField> getFields() {
        // A returned empty list is not stored, so adding to it changes nothing in this block.
        return fields == null ? new ArrayList<BaseLayoutField>() : fields;
    }

    public void setFields(List<BaseLayoutField> fields) {
        this.fields = fields;
        setSelfInFields();
    }

    /**
     * Skips relinking when the first field already points at this block, assuming the rest do too;
     * a null or empty list does nothing.
     */
    public void setSelfInFields() {
        if (fields != null && fields.size() > 0) {
            if (fields.get(0).getLayoutBlock() == this) return;
            for (BaseLayoutField f : fields) {
                f.setLayoutBlock(this);
            }
        }
    }

    public void setBlockViewInterface(LayoutBlockViewInterface blockViewInterface) {
        this.mBlockViewInterface = blockViewInterface;
    }

    public LayoutBlockViewInterface getBlockViewInterface() {
        return mBlockViewInterface;
    }

    /**
     * Returns the first field whose name equals name, or null; every field visited must have a
     * non-null name.
     */
    public BaseLayoutField getFieldByName(String name) {
        for (BaseLayoutField field : getFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * True when at least one field is not hidden; a null or empty list counts as invisible.
     */
    public boolean isLayoutBlockVisible() {
        if (this.fields == null) {
            return false;
        } else {
            for (BaseLayoutField f : this.fields) {
                if (f.isLayoutFieldVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The parcel holds no file descriptors, so there are no special contents to flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BaseLayoutBlock> CREATOR = new Parcelable.Creator<BaseLayoutBlock>() {

        @Override
        public BaseLayoutBlock[] newArray(int size) {
            return new BaseLayoutBlock[size];
        }

        @Override
        public BaseLayoutBlock createFromParcel(Parcel in) {
            return new BaseLayoutBlock(in);
        }
    };

    /**
     * Reads in the same order writeToParcel writes: two ints, two strings, then the list; the
     * field class loader lets the list rebuild fields, and setFields relinks them to this block.
     */
    private BaseLayoutBlock(Parcel in) {
        this.layout_block_id = in.readInt();
        this.product_id = in.readInt();
        this.headline = in.readString();
        this.hint_text = in.readString();
        this.setFields(in.readArrayList(BaseLayoutField.class.getClassLoader()));
    }

    /**
     * Unlike setSelfInFields, relinks every field even when the first already points here.
     */
    public void updateBlockReferenceInFields() {
        for (BaseLayoutField blf : getFields()) {
            blf.setLayoutBlock(this);
        }
    }

    /**
     * Pairs each field carrying equal_to_field with the field in this block it names, e.g.
     * [repeat_email, email]; a named field not found in this block is skipped.
     */
    public List<BaseLayoutField[]> getEqualFields() {
        List<BaseLayoutField> fields = getFields();
        List<BaseLayoutField[]> ret = new ArrayList<>();

        for (BaseLayoutField blf : fields) {
            if (blf.getContent().containsKey("equal_to_field")) {
                BaseLayoutField equalField = getFieldByName((String) blf.getContent().get("equal_to_field"));
                if (equalField != null) {
                    ret.add(new BaseLayoutField[]{blf, equalField});
                }
            }
        }
        return ret;
    }

    /**
     * Collects the names of fields that carry equal_to_field and returns true at the first name
     * seen twice.
     */
    public boolean hasEqualFields() {
        List<BaseLayoutField> fields = getFields();
        List<String> equalFieldNames = new ArrayList<>();

        for (BaseLayoutField blf : fields) {
            if (!blf.getContent().containsKey("equal_to_field")) continue;
            if (equalFieldNames.contains(blf.getName())) return true;
            equalFieldNames.add(blf.getName());
        }
        return false;
    }

    /**
     * Field order here must match the parcel constructor; the view link and each field's value are
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.layout_block_id);
        dest.writeInt(this.product_id);
        dest.writeString(this.headline);
        dest.writeString(this.hint_text);
        dest.writeList(this.fields);
    }

    /**
     * Keeps only fields that isSubProductField accepts, in block order.
     */
    public List<BaseLayoutField> getFieldsWithSubProducts() {
        List<BaseLayoutField> result = new ArrayList<>();
        for (BaseLayoutField field: getFields()) {
            if (field.isSubProductField()) {
                result.add(field);
            }
        }
        return result;
    }

}
