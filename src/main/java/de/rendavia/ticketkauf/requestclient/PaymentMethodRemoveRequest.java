/*
 * Asks the active backend to remove a payment method by posting {"id": ...} with the payment's id,
 * using credentials from the auth string. parseResponse ignores the reply body and returns the
 * Payment given to the constructor, so callers learn which entry the call concerned.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.productprice.Payment;

public class PaymentMethodRemoveRequest extends ApiRequest{

	private Payment payment;

	@Override
	public Object parseResponse() {
		return getPayment();
	}

	public PaymentMethodRemoveRequest(Payment payment, String auth) {
		super( BackendManager.getActiveBackend().getPaymentMethodRemoveUri(), HttpMethod.POST);
		this.payment = payment;
		setCredentialsFromString(auth);
		JsonObject json = new JsonObject();
		json.addProperty("id", payment.getId());
		setRequestBody(json.toString());
	}

	public Payment getPayment() {
		LogCat.v("PaymentMethodRemoveRequest", "getResponseObject()");
		return payment;
	}

}
