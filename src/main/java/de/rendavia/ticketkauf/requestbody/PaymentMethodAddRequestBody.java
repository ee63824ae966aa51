package de.rendavia.ticketkauf.requestbody;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Request body for adding a payment method. The base toJson uses the field names as JSON keys, so
 * renaming a field changes the request.
 */
public class PaymentMethodAddRequestBody extends EosRequestBody implements Parcelable {

    public static final String TAG = PaymentMethodAddRequestBody.class.getSimpleName();

    private String id;
    private HashMap<String, String> payment_method;
    private HashMap<String, String> browser_parameters;

    /**
     * Instantiates a new PaymentMethodAddRequestBody object.
     */
    public PaymentMethodAddRequestBody () {

    }

    /**
     * Instantiates a new PaymentMethodAddRequestBody object.
     *
     * @param id The id
     */
    public PaymentMethodAddRequestBody (String id) {
        // Unset maps stay null, and a default Gson leaves null fields out of the JSON.
        this(id, null, null);
    }

    /**
     * Instantiates a new PaymentMethodAddRequestBody object.
     *
     * @param id             The id
     * @param payment_method The payment method hash map
     */
    public PaymentMethodAddRequestBody (String id, HashMap<String, String> payment_method) {
        this(id, payment_method, null);
    }

    /**
     * Instantiates a new PaymentMethodAddRequestBody object.
     *
     * @param id                 The id
     * @param payment_method     The payment method hash map
     * @param browser_parameters The browser parameters hash map
     */
    public PaymentMethodAddRequestBody (String id, HashMap<String, String> payment_method,
                                        HashMap<String, String> browser_parameters) {
        this.id = id;
        this.payment_method = payment_method;
        this.browser_parameters = browser_parameters;
    }

    /**
     * Instantiates a new PaymentMethodAddRequestBody object by the provided Parcel object.
     *
     * @param in The Parcel object
     */
    public PaymentMethodAddRequestBody (Parcel in) {
        // Reads in the order writeToParcel writes: id, payment_method, then browser_parameters.
        this.id = in.readString();

        // readMap fills an existing map, so fresh maps are created first. After unparcelling both
        // maps are non-null even if null was written. toJson then sends an empty object where it
        // would have left the key out.
        this.payment_method = new HashMap<>();
        in.readMap(payment_method, getClass().getClassLoader());

        this.browser_parameters = new HashMap<>();
        in.readMap(browser_parameters, getClass().getClassLoader());
    }

    /**
     * Gets the payment method id.
     *
     * @return The payment method id
     */
    public String getId () {
        return this.id;
    }

    /**
     * Sets the payment method id.
     *
     * @param id The payment method id
     */
    public void setId (String id) {
        this.id = id;
    }

    /**
     * Gets the payment method hash map.
     *
     * @return The payment method hash map
     */
    public HashMap<String, String> getPaymentMethod () {
        return this.payment_method;
    }

    /**
     * Sets the payment method hash map.
     *
     * @param payment_method The to be set payment method hash map
     */
    public void setPaymentMethod (HashMap<String, String> payment_method) {
        this.payment_method = payment_method;
    }

    /**
     * Gets the browser parameters hash map.
     *
     * @return The browser parameters hash map
     */
    public HashMap<String, String> getBrowserParameters () {
        return this.browser_parameters;
    }

    /**
     * Sets the browser parameters hash map.
     *
     * @param browser_parameters The to be set browser parameters hash map
     */
    public void setBrowserParameters (HashMap<String, String> browser_parameters) {
        this.browser_parameters = browser_parameters;
    }


    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The Parcel constructor reads in this same order.
        dest.writeString(id);
        dest.writeMap(payment_method);
        dest.writeMap(browser_parameters);
    }

    public static final Parcelable.Creator<PaymentMethodAddRequestBody> CREATOR = new Parcelable.Creator<PaymentMethodAddRequestBody>() {
        public PaymentMethodAddRequestBody createFromParcel (Parcel in) {
            return new PaymentMethodAddRequestBody(in);
        }

        public PaymentMethodAddRequestBody[] newArray (int size) {
            return new PaymentMethodAddRequestBody[size];
        }
    };

}
