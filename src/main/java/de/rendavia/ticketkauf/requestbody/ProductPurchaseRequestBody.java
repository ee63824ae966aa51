package de.rendavia.ticketkauf.requestbody;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Purchase request built from the product price bodies plus consent and payment maps. Like
 * ProductPriceRequestBody, it is held as a singleton until free().
 */
public class ProductPurchaseRequestBody implements Parcelable {
    public static final String TAG = ProductPurchaseRequestBody.class.getSimpleName();

    private static ProductPurchaseRequestBody instance = null;

    private ArrayList<ProductPriceRequestBody> products;
    private HashMap<String, String> customer_consent;
    private HashMap<String, String> payment_method;
    private String transaction_key;
    private boolean has_payment_additional_step;

    /**
     * Returns a singleton instance of ProductPurchaseRequestBody
     *
     * @return The instance
     */
    public static ProductPurchaseRequestBody getInstance() {
        if (instance == null) {
            instance = new ProductPurchaseRequestBody();
        }
        return instance;
    }

    private ProductPurchaseRequestBody() {
        products = new ArrayList<>();
        // The first product is the ProductPriceRequestBody singleton itself. Edits made through
        // its getInstance show up here and in toJson, as long as neither singleton has been freed
        // and recreated since.
        products.add(ProductPriceRequestBody.getInstance());

        // create customer consent and payment data HashMap
        customer_consent = new HashMap<>();
        payment_method = new HashMap<>();
    }

    public ProductPurchaseRequestBody(Parcel in) {
        readFromParcel(in);
    }

    /**
     * retrieve the product price request body
     *
     * @param index the index in the products array
     * @return the request body
     */
    public ProductPriceRequestBody getProductPriceRequestBody(int index) {
        ProductPriceRequestBody result = null;

        // A negative or out-of-range index gives null instead of throwing.
        if (products != null && index >= 0 && products.size() > index) {
            result = products.get(index);
        }

        return result;
    }

    /**
     * set CustomerConsent Fields for ProductPurchaseRequestBody
     *
     * @param customerConsentFields the HashMap of field_code->field_value pairs
     */
    public void setCustomerConsentFields(HashMap<String, String> customerConsentFields) {
        // Stores the caller's map itself, not a copy. Null is allowed, and the getter then returns
        // an empty map.
        this.customer_consent = customerConsentFields;
    }

    /**
     * @return true if CostumerConsentFields are not null or 0
     */
    public Boolean hasCostumterConsentFields() {
        return customer_consent != null && customer_consent.size() > 0 ? true : false;
    }

    /**
     * get CostumerConsent Fields HashMap
     *
     * @return HashMap with field_code->field_value relation
     */
    public HashMap<String, String> getCostumterConsentFields() {
        // When the field is null a new empty map is returned, and writes to it are not kept.
        return this.customer_consent == null ? new HashMap<String, String>() : this.customer_consent;
    }

    /**
     * set the ID of the payment method to be used
     *
     * @param id the payment ID
     */
    public void setPaymentId(String id) {
        // Replaces the whole map, dropping fields set earlier by setPaymentFields. Call this
        // first, then setPaymentFields.
        this.payment_method = new HashMap<>();
        this.payment_method.put("id", id);
    }

    /**
     * set PaymentFields for ProductPurchaseRequestBody
     *
     * @param paymentFields the HashMap of field_code->field_value pairs
     */
    public void setPaymentFields(HashMap<String, String> paymentFields) {
        // A null map is ignored. Otherwise keys are merged and existing keys are overwritten. If
        // no map exists yet, the caller's map itself is adopted, so later merges write into it.
        if (paymentFields != null) {
            if (this.payment_method == null) {
                this.payment_method = paymentFields;
            } else {
                this.payment_method.putAll(paymentFields);
            }
        }
    }

    /**
     * @return true if PaymentFields are not null or 0
     */
    public Boolean hasPaymentFields() {
        return this.payment_method != null && this.payment_method.size() > 0 ? true : false;
    }

    /**
     * get PaymentFields HashMap
     *
     * @return HashMap with field_code->field_value relation
     */
    public HashMap<String, String> getPaymentFields() {
        return this.payment_method == null ? new HashMap<String, String>() : this.payment_method;
    }

    /**
     * get transaction key
     *
     * @return The transaction key
     */
    public String getTransactionKey() {
        return this.transaction_key;
    }

    /**
     * set transaction key
     *
     * @param transaction_key The transaction key
     */
    public void setTransactionKey(String transaction_key) {
        this.transaction_key = transaction_key;
    }

    /**
     * @return the total price of all products
     */
    public double getTotalPrice() {
        // Sum of the stored product prices, for example 2.5 + 1.5 = 4.0. The total is 0 for an
        // empty list.
        double total = 0;

        for (ProductPriceRequestBody pprb : products) {
            total += pprb.getPrice();
        }

        return total;
    }

    public String getTotalPriceAsString(Locale locale) {
        return FormatUtils.formatPrice(getTotalPrice(), locale);
    }

    /**
     * @return the hasPaymentAdditionalStep
     */
    public boolean hasPaymentAdditionalStep() {
        return has_payment_additional_step;
    }

    /**
     * @param hasPaymentAdditionalStep the hasPaymentAdditionalStep to set
     */
    public void setPaymentAdditionalStep(boolean hasPaymentAdditionalStep) {
        this.has_payment_additional_step = hasPaymentAdditionalStep;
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
        // Products, the two maps, the transaction key and the additional-step flag go into the
        // parcel. readFromParcel reads them in this same order.
        dest.writeList(products);
        dest.writeMap(customer_consent);
        dest.writeMap(payment_method);
        dest.writeString(transaction_key);
        dest.writeByte((byte) (has_payment_additional_step ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        products = new ArrayList<>();
        // Unparcelled products are new objects, not the ProductPriceRequestBody singleton.
        in.readList(products, getClass().getClassLoader());

        this.customer_consent = new HashMap<>();
        in.readMap(customer_consent, getClass().getClassLoader());

        this.payment_method = new HashMap<>();
        in.readMap(payment_method, getClass().getClassLoader());

        this.transaction_key = in.readString();
        this.has_payment_additional_step = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ProductPurchaseRequestBody> CREATOR = new Parcelable.Creator<ProductPurchaseRequestBody>() {
        @Override
        public ProductPurchaseRequestBody createFromParcel(Parcel in) {
            return new ProductPurchaseRequestBody(in);
        }

        @Override
        public ProductPurchaseRequestBody[] newArray(int size) {
            return new ProductPurchaseRequestBody[size];
        }
    };

    public String toJson() {
        JsonObject json = new JsonObject();
        JsonObject jProd = new JsonObject();
        for (int i = 0; i < products.size(); i++) {
            // Products are sent as an object keyed "0", "1" and so on, not as a JSON array.
            jProd.add(String.valueOf(i), products.get(i).getBodyAsJsonObject());
        }

        json.add("products", jProd);
        // Null maps become empty objects, so both keys are always present.
        json.add("payment_method", getHashMapAsJsonObject(payment_method));
        json.add("customer_consent", getHashMapAsJsonObject(customer_consent));
        // A null transaction key is added as JSON null, not left out.
        json.addProperty("transaction_key", transaction_key);

        return json.toString();
    }

    private JsonObject getHashMapAsJsonObject(HashMap<String, String> map) {
        JsonObject result = new JsonObject();

        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result.addProperty(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }
}
