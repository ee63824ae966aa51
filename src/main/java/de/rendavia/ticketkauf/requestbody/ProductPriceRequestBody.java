package de.rendavia.ticketkauf.requestbody;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.model.location.BaseLocation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Price request for one product, held as a JSON object that the setters edit in place. getInstance
 * shares one object with ProductPurchaseRequestBody until free() drops it.
 */
public class ProductPriceRequestBody implements Parcelable {
    public static final String TAG = ProductPriceRequestBody.class.getSimpleName();

    private static ProductPriceRequestBody instance;

    private JsonObject body;
    private double price;
    private boolean has_payment_additional_step;
    private String transaction_key;

    /**
     * Returns a singleton instance of ProductPriceRequestBody
     *
     * @return the instance
     */
    public static ProductPriceRequestBody getInstance() {
        if (instance == null) {
            instance = new ProductPriceRequestBody();
        }
        return instance;
    }

    /**
     * Builds a separate object from the parcel. The singleton is left untouched.
     */
    private ProductPriceRequestBody(Parcel in) {
        readFromParcel(in);
    }

    // prevent instantiation from outside
    private ProductPriceRequestBody () {
        body = new JsonObject();
    }

    public JsonObject getBodyAsJsonObject () {
        return body;
    }

    public void setBody(JsonObject json) {
        this.body = json;
    }

    public String getBodyAsString () {
        return getBodyAsJsonObject().toString();
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    public void setTransactionKey(String transactionKey) {
        this.transaction_key = transactionKey;
        // Kept both in the field and in the JSON body, so the key goes out with the request.
        addOrReplace("transaction_key", transactionKey);
    }

    /**
     * Add additional String or replaces the existing value when the key already exists.
     *
     * @param property The property key
     * @param value The new property value
     */
    public void addOrReplace(String property, String value) {
        // A null value is stored as JSON null, so the key stays present in the body.
        if (body.has(property)) body.remove(property);
        body.addProperty(property, value);
    }

    /**
     * Adds (or replaces) the product ID in the body object.
     *
     * @param id The product ID
     */
    public void setProductId(String id) {
        addOrReplace("product_id", id);
    }

    /**
     * Returns the productID.
     *
     * @return The product ID
     */
    public String getProductId() {
        return body.has("product_id") ? body.get("product_id").getAsString() : null;
    }

    /**
     * Adds the validation date to the fields of the ProductPriceRequestBody, formatted as "yyyy-MM-dd HH:mm:ss".
     *
     * @param date The Date
     */
    public void setValidationDate(Calendar date) {
        JsonObject fields = getFields();
        // Each %t conversion consumes one argument, hence date is passed twice. The result is the
        // ISO date, a space, then 24-hour time with seconds.
        String formattedDate = String.format("%tF %tT", date, date);
        fields.addProperty("validation_date", formattedDate);
        // Re-adding is needed when getFields returned a new object, and it is harmless when the
        // object was already there.
        body.add("fields", fields);
    }

    /**
     * set zones
     *
     * @param zoneIDs List of selected Zones
     */
    public void setZones(List<String> zoneIDs) {
        JsonObject fields = getFields();

        // Replaces any earlier zone list. A null list turns into JsonNull, and getAsJsonArray then
        // throws IllegalStateException.
        fields.add("zones", new Gson().toJsonTree(zoneIDs).getAsJsonArray());
        body.add("fields", fields);
    }

    public void setStart(String startID) {
        addOrReplace("start", startID);
    }

    public void setDestination(String destinationID) {
        addOrReplace("destination", destinationID);
    }

    public void setVia(String viaID) {
        addOrReplace("via", viaID);
    }

    /**
     * set ticket quantity
     *
     * @param quantity Quantity of tickets to buy
     */
    public void setQuantity(String quantity) {
        addOrReplace("quantity", quantity);
    }


    /**
     * set person number
     *
     * @param personNumber Count of persons which are traveling
     */
    public void setPersonNumber(String personNumber) {
        addOrReplace("person_number", personNumber);
    }


    /**
     * deletes subProducts from ProductPriceRequestBody
     */
    public void deleteSubProduct() {
        // Removing a key that is not present does nothing.
        body.remove("subproducts");
    }

    /**
     * set subproducts JsonObject to Body
     *
     * @param subProdMap HashMap with subproduct_id as key and a JsonObject with properties needed for serialization
     */
    public void setSubProducts(HashMap<String, JsonObject> subProdMap) {
        // A new object is built, so earlier subproducts are replaced, not merged.
        JsonObject subprods = new JsonObject();

        for (Map.Entry<String, JsonObject> entry : subProdMap.entrySet()) {
            subprods.add(entry.getKey(), entry.getValue());
        }

        body.add("subproducts", subprods);
    }

    /**
     * set personalizationFields as a JSON string to Body
     *
     * @param personalizationFields HashMap with field_code as key and a field value
     */
    public void setPersonalizationFields(HashMap<String, String> personalizationFields) {
        // Stored as a JSON-encoded string under "personalization", not as a nested object.
        String json = new Gson().toJson(personalizationFields);
        addOrReplace("personalization", json);
    }

    /**
     * free the singleton instance
     */
    public static void free() {
        instance = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: body as JSON text, then price, then flag, then transaction key. readFromParcel
        // reads in the same order.
        dest.writeString(getBodyAsString());
        dest.writeDouble(price);
        // The boolean is written as byte 1 or 0, and read back as true only for 1.
        dest.writeByte((byte) (has_payment_additional_step ? 1 : 0));
        dest.writeString(transaction_key);
    }

    private void readFromParcel(Parcel in) {
        // Parsing the text creates a new JsonObject, so the copy shares no state with the source
        // body.
        this.body = new JsonParser().parse(in.readString()).getAsJsonObject();
        price = in.readDouble();
        has_payment_additional_step = in.readByte() == 1;
        transaction_key = in.readString();
    }

    /**
     * Adds the location to the fields of the ProductPriceRequestBody.
     *
     * @param location The BaseLocation
     */
    public void setLocation(BaseLocation location) {
        Gson gson = new Gson();
        JsonObject fields = getFields();
        fields.add("location", gson.toJsonTree(location));
        body.add("fields", fields);
    }

    /**
     * Returns the existing nested "fields" object or a detached new one. Callers must add it back
     * under "fields" for their changes to stick.
     */
    private JsonObject getFields() {
        JsonObject fields;
        if (body.has("fields")) {
            fields = body.getAsJsonObject("fields");
        } else {
            fields = new JsonObject();
        }

        return fields;
    }

    /**
     * Gets the price.
     *
     * @return The price
     */
    public double getPrice() {
        return price;
    }

    /**
     * Sets the price.
     *
     * @param price The price
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public static final Parcelable.Creator<ProductPriceRequestBody> CREATOR = new Parcelable.Creator<ProductPriceRequestBody>() {
        @Override
        public ProductPriceRequestBody createFromParcel(Parcel in) {
            return new ProductPriceRequestBody(in);
        }

        @Override
        public ProductPriceRequestBody[] newArray(int size) {
            return new ProductPriceRequestBody[size];
        }
    };
}
