/*
 * Holds one payment option: its identifiers, display texts, five flags and optional layout blocks.
 * All of it is read-only through getters except the default flag. As a Parcelable it can be passed
 * between Android components. writeToParcel writes six strings, a five-element boolean array and
 * the layout block list, and readFromParcel, reached through the Parcel constructor that CREATOR
 * calls, reads them back in the same order.
 */
package de.rendavia.ticketkauf.productprice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class Payment implements Parcelable {
    private String id;
    private String method;
    private String provider;
    private String name;
    private String type;
    private String hint_text;

    private boolean has_additional_step = false;
    private boolean stored;
    private boolean storable;
    private boolean storable_standalone;

    @SerializedName("default") private boolean default_method = false;

    private List<BaseLayoutBlock> layout_blocks;

    public Payment() {
    }

    public Payment (Parcel in) {
        readFromParcel(in);
    }

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getProvider() {
        return provider;
    }

    public String getName() {
        return name;
    }

    public String getHintText() {
        return hint_text;
    }

    /**
     * Hands the stored list to ListUtils, which produces the ArrayList returned here.
     */
    public ArrayList<BaseLayoutBlock> getLayoutBlocks () {
        return ListUtils.getBaseLayoutBlockListAsArrayList(layout_blocks);
    }

    /**
     * Uses the same list as getLayoutBlocks, so the check and the getter agree on what counts as
     * empty.
     */
    public boolean hasLayoutBlocks() {
        return ! ListUtils.isLayoutBlockListEmpty(layout_blocks);
    }

    public boolean hasAdditionalStep () {
        return has_additional_step;
    }

    public boolean isStored () {
        return stored;
    }

    public boolean isStorable() {
        return storable;
    }

    public boolean isStorableStandalone() {
        return storable_standalone;
    }

    /**
     * The only setter in the class, letting a caller mark or unmark the default after loading. The
     * value survives parceling as element 4 of the boolean array.
     */
    public void setDefault(boolean isDefault) {
        default_method = isDefault;
    }

    public boolean isDefault() {
        return default_method;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The strings are written in the order id, method, provider, name, type, hint_text, and
        // readFromParcel must read them in exactly this order.
        dest.writeString(id);
        dest.writeString(method);
        dest.writeString(provider);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(hint_text);

        // The five flags go out as one array and are read back by index 0 to 4. Their order and
        // count must match in both methods.
        dest.writeBooleanArray(new boolean[]{
                has_additional_step,
                stored,
                storable,
                storable_standalone,
                default_method,
        });

        // The list goes last and is read back with BaseLayoutBlock's class loader, so its elements
        // must be types Parcel can write.
        dest.writeList(layout_blocks);
    }

    private void readFromParcel (Parcel in) {
        id = in.readString();
        method = in.readString();
        provider = in.readString();
        name = in.readString();
        type = in.readString();
        hint_text = in.readString();

        // createBooleanArray reads the length written by writeBooleanArray. Indices 0 to 4
        // correspond to the order of the array in writeToParcel.
        boolean[] arr = in.createBooleanArray();
        has_additional_step = arr[0];
        stored = arr[1];
        storable = arr[2];
        storable_standalone = arr[3];
        default_method = arr[4];

        // readList fills a list passed to it, so an empty one must exist before the call.
        layout_blocks = new ArrayList<BaseLayoutBlock>();
        in.readList(layout_blocks, BaseLayoutBlock.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by name to rebuild Payment objects.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
