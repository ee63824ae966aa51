/*
 * Posts the text from ProductPriceRequestBody.getBodyAsString to the active backend's price
 * address and parses the reply into a ProductPriceResponse. No credentials are set on this
 * request, unlike the payment and purchase requests.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.BaseLayoutFieldDeserializer;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;

/**
 * This RequestClient is responsible for requesting the price for the selected product.
 */
public class ProductPriceRequest extends ApiRequest<ProductPriceResponse> {

	public ProductPriceRequest(ProductPriceRequestBody reqBody) {
		super(BackendManager.getActiveBackend().getProductPriceUri(), HttpMethod.POST);
		setRequestBody(reqBody.getBodyAsString());
	}

	@Override
	public ProductPriceResponse parseResponse() {
		return parseProductPriceResponse();
	}

	public ProductPriceResponse parseProductPriceResponse() {
		gson = new GsonBuilder()
				.registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer())
				.create();
		// BaseLayoutField values in the reply are built by BaseLayoutFieldDeserializer, and each
		// parse replaces the inherited gson field with a new instance.
		return gson.fromJson(getResponseBody(), ProductPriceResponse.class);
	}
}
