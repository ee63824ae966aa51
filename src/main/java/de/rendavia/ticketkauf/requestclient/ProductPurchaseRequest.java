/*
 * Posts a purchase body as JSON to the active backend's purchase address with credentials from the
 * auth string, then parses the reply into a ProductPurchaseResponse. At parse time, the Context
 * saved by the constructor supplies the database provider behind the TicketPeer adapter for
 * BaseTicket values. BaseLayoutField values are built by BaseLayoutFieldDeserializer.
 */
package de.rendavia.ticketkauf.requestclient;

import android.content.Context;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.BaseLayoutFieldDeserializer;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;

/**
 * This RequestClient sends a product purchase request to the server.
 */
public class ProductPurchaseRequest extends ApiRequest<ProductPurchaseResponse> {

	/**
	 * Kept only for parsing, where it opens the database provider.
	 */
	private Context context;

	public ProductPurchaseRequest(String auth, ProductPurchaseRequestBody reqBody, Context context) {
		super(BackendManager.getActiveBackend().getProductPurchaseUri(), HttpMethod.POST);
		this.context = context;
		setCredentialsFromString(auth);
		setRequestBody(reqBody.toJson());
	}

	@Override
	public ProductPurchaseResponse parseResponse() {
		return parseProductPurchaseResponse();
	}

	public ProductPurchaseResponse parseProductPurchaseResponse() {
		// register type adapter
		DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
		TicketPeer adap = new TicketPeer(context, dbProvider);
		GsonBuilder gsonbuilder = new GsonBuilder();
		gsonbuilder.registerTypeAdapter(BaseTicket.class, adap);
		gsonbuilder.registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer());
		gson = gsonbuilder.create();

		ProductPurchaseResponse prodPurchase = gson.fromJson(getResponseBody(), ProductPurchaseResponse.class);
		// Closed only after fromJson returns, since the TicketPeer adapter built with this
		// provider runs inside that call.
		dbProvider.close();
		return prodPurchase;
	}

}
