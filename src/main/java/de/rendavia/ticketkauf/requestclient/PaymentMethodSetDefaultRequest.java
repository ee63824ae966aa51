/*
 * Posts the payment's id as {"id": ...} to the active backend's set-default address, using
 * credentials from the auth string. The reply body is not parsed; parseResponse returns the
 * Payment passed to the constructor, typed as Object because the raw ApiRequest is extended.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.productprice.Payment;

public class PaymentMethodSetDefaultRequest extends ApiRequest {

	private Payment payment;

	@Override
	public Object parseResponse() {
		return getPayment();
	}

	public PaymentMethodSetDefaultRequest(Payment payment, String auth) {
		super( BackendManager.getActiveBackend().getPaymentMethodSetDefaultUri(), HttpMethod.POST);
		this.payment = payment;
		setCredentialsFromString(auth);
		JsonObject json = new JsonObject();
		json.addProperty("id", this.payment.getId());
		setRequestBody(json.toString());
	}

	public Payment getPayment() {
		LogCat.v("PaymentMethodRemoveRequest", "getResponseObject()");
		return payment;
	}

}
