package de.rendavia.ticketkauf.paymentmethod;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Response of an add action for a payment method
 */
public class PaymentMethodAddResponse implements Parcelable {
	
	/** list of validation errors */
	private List<ValidationError> errors;
	
	/**
	 * key/value storage of browser params
	 */
	private HashMap<String,String> browser;
	
	/**
	 * created payment method
	 */
	private Payment method;
	
	/**
	 * Create method response for add actions
	 */
	public PaymentMethodAddResponse() {
		
	}
	
	/**
	 * Create object from Parcel
	 * 
	 * @param in
	 *            the parcel to be deserialized
	 */
	public PaymentMethodAddResponse(Parcel in) {
		// Read order must match writeToParcel: errors, browser map, then payment method.
		errors = new ArrayList<ValidationError>();
		// Fills the fresh list, so a list written as null comes back empty.
		in.readList(errors, getClass().getClassLoader());
		browser = new HashMap<String,String>();
		// Like the list, a map written as null comes back empty.
		in.readMap(browser, getClass().getClassLoader());
		// Null if no payment method was written.
		method = in.readParcelable(getClass().getClassLoader());
	}
	
	/**
	 * does the response contain errors?
	 * @return true if it contains one ore more errors, otherwise false
	 */
	public boolean hasErrors() {
		// A null list and an empty list both count as no errors.
		if(errors!=null && errors.size()>0)
			return true;
		return false;
	}
	
	/**
	 * Get list of errors (if any). Check for errors with `hasErrors()` first.
	 * @return list of errors
	 */
	public List<ValidationError> getErrors() {
		return errors;
	}
	
	/**
	 * Set errors
	 * @param errors to be set
	 */
	public void setErrors(List<ValidationError> errors) {
		this.errors = errors;
	}
	
	/**
	 * does the response contain browser data?
	 * @return true if it contains browser data, otherwise false
	 */
	public boolean hasBrowserData() {
		// A null map and an empty map both count as no browser data.
		if(browser!=null && browser.size()>0)
			return true;
		return false;
	}
	
	/**
	 * Get parameter for browser
	 * @return key/value list with parameters for browser
	 */
	public HashMap<String,String> getBrowser() {
		return browser;
	}
	
	/**
	 * Set browser parameters
	 * @param params to be set
	 */
	public void setBrowser(HashMap<String,String> params) {
		browser = params;
	}

	/**
	 * get the created payment method
	 * @return created payment method
	 */
	public Payment getPaymentMethod() {
		return method;
	}
	
	/**
	 * set the created payment method
	 * @param method the payment method to set
	 */
	public void setpaymentMethod(Payment method) {
		this.method = method;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract the Parcel constructor reads back.
		dest.writeList(errors);
		dest.writeMap(browser);
		dest.writeParcelable(method, flags);
	}

	/**
	 * Parcelable needs this to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PaymentMethodAddResponse> CREATOR = new Parcelable.Creator<PaymentMethodAddResponse>() {
		public PaymentMethodAddResponse createFromParcel(Parcel in) {
			return new PaymentMethodAddResponse(in);
		}

		public PaymentMethodAddResponse[] newArray(int size) {
			return new PaymentMethodAddResponse[size];
		}
	};
	
}
