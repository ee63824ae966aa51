package de.rendavia.ticketkauf.productlist.view;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * Request products by their ids.
 */
public class ProductRequest extends HttpPostRequest2 {
	
	private ProductPeer productPeer;
	
	/*
	 * (non-Javadoc)
	 * @see de.rendavia.mticket.request.HttpPostRequest2#createResponseObject(de.rendavia.mticket.request.BaseHttpResponse)
	 */
	@Override
	protected Object createResponseObject(BaseHttpResponse response) {
		// Called by the base request with the HTTP response, and returns the product list.
		return parseProducts(response);
	}
	
	/**
	 * Constructor is private, use factory methods to instantiate request.
	 * 
	 * @param context
	 * @param uri
	 * @param rawData
	 * @param responseAdapter Gson adapter to deserialize response objects
	 */
	private ProductRequest(Context context,
			URI uri,
			String rawData,
			ProductPeer responseAdapter) throws Exception {
		super(context, uri, rawData);
		this.productPeer = responseAdapter;
	}

	/**
	 * factory method to request products by their ids
	 * 
	 * @param context
	 * @param productIds product ids to be requested
	 * @param responseAdapter Gson adapter to deserialize response objects
	 * @return Request object
	 * @throws Exception
	 */
	public static ProductRequest create(Context context, List<Integer> productIds, ProductPeer responseAdapter) throws Exception {
		
		// The body is a JSON object with the id list under the key products.
		HashMap<Object, Object> postData = new HashMap<Object, Object>();
		postData.put("products", productIds);
		String data = ConvertUtils.HashMapToJsonObject(postData);
		
		// Uses whichever backend is active when the request is created.
		final URI uri = BackendManager.getActiveBackend().getProductUri();
		return new ProductRequest(context, uri, data, responseAdapter);
	}
	
	/**
	 * parse from JSON
	 * 
	 * @param response
	 * @return converted object
	 */
	protected List<BaseProduct> parseProducts(BaseHttpResponse response) {
		// Rebuilt on every parse, so each BaseProduct goes through productPeer.
		gson = new GsonBuilder().registerTypeAdapter(BaseProduct.class, productPeer).create();
		
		/* do the de-serialization */
		Type type = new TypeToken<HashMap<String, HashMap<String, BaseProduct>>>() {
		}.getType();
		// The parsed two-level map is dropped. The products returned are read back from
		// productPeer.
		gson.fromJson(response.getResponseBody(), type);
		
		return productPeer.getAllProducts();
	}
	
}
