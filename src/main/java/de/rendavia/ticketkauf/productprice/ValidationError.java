/*
 * Describes one validation error: the product id, the request block and field it refers to, a
 * message and a code. isGlobalError and hasErrorMessage classify the error. As a Parcelable,
 * writeToParcel and readFromParcel handle the int and four strings in the same order. toString
 * puts all five values on one line.
 */
package de.rendavia.ticketkauf.productprice;

import android.os.Parcel;
import android.os.Parcelable;

public class ValidationError implements Parcelable {
    private int product_id;
    private String field_request_block;
    private String field_name;
    private String error_message;
    private String error_code;

    public ValidationError() {
    }

    public ValidationError (Parcel in) {
        readFromParcel(in);
    }

    public int getProductId () {
        return product_id;
    }

    public String getRequestBlock() {
        return field_request_block;
    }

    public String getFieldName () {
        return field_name;
    }

    public String getErrorMessage () {
        return error_message;
    }

    public String getErrorCode () {
        return error_code;
    }

    /**
     * An error counts as global when either the request block or the field name is null or empty,
     * so it cannot be tied to a single field. Block "personalization" with name "" gives true, and
     * both non-empty gives false.
     */
    public boolean isGlobalError () {
        boolean result = false;

        if (field_request_block == null || field_request_block.length() == 0) {
            result = true;
        }

        if (field_name == null || field_name.length() == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Null and the empty string both count as having no message.
     */
    public boolean hasErrorMessage () {
        return (error_message != null && error_message.length() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The int is written first and then the four strings; readFromParcel must mirror this
        // order exactly.
        dest.writeInt(product_id);
        dest.writeString(field_request_block);
        dest.writeString(field_name);
        dest.writeString(error_message);
        dest.writeString(error_code);
    }

    private void readFromParcel (Parcel in) {
        product_id = in.readInt();
        field_request_block = in.readString();
        field_name = in.readString();
        error_message = in.readString();
        error_code = in.readString();
    }

    public static final Parcelable.Creator<ValidationError> CREATOR = new Parcelable.Creator<ValidationError>() {
        public ValidationError createFromParcel(Parcel in) {
            return new ValidationError(in);
        }

        public ValidationError[] newArray(int size) {
            return new ValidationError[size];
        }
    };

    /**
     * Prints field_name before field_request_block, unlike the declaration order. Null values
     * appear as "null".
     */
    public String toString () {
        String result = "product_id: " + product_id;
        result += ", field_name: " + field_name;
        result += ", field_request_block: " + field_request_block;
        result += ", error_message: " + error_message;
        result += ", error_code: " + error_code;

        return result;
    }
}
