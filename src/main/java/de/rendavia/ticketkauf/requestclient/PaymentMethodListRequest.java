/*
 * Fetches a PaymentMethodListResponse by posting an empty JSON object to the active backend's list
 * address, with credentials parsed from the auth string. The reply is parsed with BaseLayoutField
 * values built by BaseLayoutFieldDeserializer, and the result is logged before it is returned.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.BaseLayoutFieldDeserializer;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;

public class PaymentMethodListRequest extends ApiRequest<PaymentMethodListResponse> {
	
	public PaymentMethodListRequest(String auth) {
		super( BackendManager.getActiveBackend().getPaymentMethodListUri(), ApiRequest.HttpMethod.POST);
		
		setCredentialsFromString(auth);
		//No special requestBody needed
		setRequestBody("{}");
	}
	
	@Override
	public PaymentMethodListResponse parseResponse() {
		return parsePaymentMethodListResponse();
	}
	
	public PaymentMethodListResponse parsePaymentMethodListResponse() {
		LogCat.v("PaymentMethodListRequest", "getResponseObject()");
		gson = new GsonBuilder()
				.registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer())
				.create();
		PaymentMethodListResponse paymentListRsp = gson.fromJson(getResponseBody(), PaymentMethodListResponse.class);
		// String.valueOf keeps the log call working when fromJson returns null, as Gson does for
		// an empty body.
		LogCat.v("PaymentMethodListRequest", String.valueOf(paymentListRsp));
		return paymentListRsp;
	}
	
}
