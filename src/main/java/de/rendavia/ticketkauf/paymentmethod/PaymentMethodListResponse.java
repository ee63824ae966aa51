package de.rendavia.ticketkauf.paymentmethod;

import de.rendavia.ticketkauf.productprice.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment method response list
 */
public class PaymentMethodListResponse {
	
	/**
	 * list of payment methods
	 */
	private List<Payment> methods;
	
	/**
	 * Check whether this object registered payment methods
	 * 
	 * @return {@code true} if it contains any payment methods
	 */
	public Boolean hasPaymentMethods() {
		// A null list and an empty list both give false.
		return (methods != null && methods.size() > 0) ? true : false;
	}
	
	/**
	 * Returns a new list, so changes to it leave this object's list untouched.
	 */
	public ArrayList<Payment> getPaymentMethods() {
		ArrayList<Payment> arrList = new ArrayList<Payment>();
		if (methods != null) {
			arrList.addAll(methods);
		}
		return arrList;
	}
	
}
