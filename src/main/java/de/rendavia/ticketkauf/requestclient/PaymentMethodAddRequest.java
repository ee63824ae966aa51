/*
 * Sends a POST with the request body's JSON to the active backend's add-payment-method address,
 * using credentials parsed from the auth string, and parses the reply into a
 * PaymentMethodAddResponse. Parsing replaces the inherited gson field with an instance that builds
 * BaseLayoutBlock fields through BaseLayoutBlockDeserializer, then reads getResponseBody.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.productlist.view.BaseLayoutBlockDeserializer;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;

public class PaymentMethodAddRequest extends ApiRequest<PaymentMethodAddResponse> {
	
	public PaymentMethodAddRequest(PaymentMethodAddRequestBody requestBody, String auth) {
		super( BackendManager.getActiveBackend().getPaymentMethodAddUri(), HttpMethod.POST);
		setCredentialsFromString(auth);
		setRequestBody(requestBody.toJson());
	}

	@Override
	public PaymentMethodAddResponse parseResponse() {
		return parsePaymentMethodAddResponse();
	}
	
	public PaymentMethodAddResponse parsePaymentMethodAddResponse() {
		LogCat.v("PaymentMethodAddRequest", "getResponseObject()");
		// Assigned to the shared field, so later uses of gson in this request see this configured
		// instance.
		gson = new GsonBuilder()
				.registerTypeAdapter(BaseLayoutBlock.class, new BaseLayoutBlockDeserializer())
				.create();
		return gson.fromJson(getResponseBody(), PaymentMethodAddResponse.class);
	}
	
}
