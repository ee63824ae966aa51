package de.rendavia.ticketkauf.productlist.view;

import android.content.Context;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.model.productlist.BaseManifest;
import de.rendavia.mticket.peer.manifest.ManifestPeer;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

/**
 * Request product manifests, optionally only those updated since a given
 * timestamp.
 */
public class ManifestRequest extends HttpPostRequest2 {
	
	/**
	 * Peer for de-serializing the response object
	 */
	protected ManifestPeer manifestPeer;
	
	/*
	 * (non-Javadoc)
	 * @see de.rendavia.mticket.request.HttpPostRequest2#createResponseObject(de.rendavia.mticket.request.BaseHttpResponse)
	 */
	@Override
	protected Object createResponseObject(BaseHttpResponse response) {
		// Called by the base request with the HTTP response, and returns a BaseManifest.
		return parseManifest(response);
	}
	
	/**
	 * Constructor is private, use factory methods to instantiate request.
	 * 
	 * @param context
	 * @param uri
	 * @param rawData
	 * @param ManifestPeer
	 */
	private ManifestRequest(Context context, URI uri, String rawData, ManifestPeer ManifestPeer) throws Exception {
		super(context, uri, rawData);
		this.manifestPeer = ManifestPeer;
	}
	
	/**
	 * create a request for the product list manifest
	 * 
	 * @param context
	 * @param lastUpdateTimestamp timestamp of the last update, negative for none
	 * @param ManifestPeer
	 * @return request
	 * @throws Exception
	 */
	public static ManifestRequest create( Context context, 
			long lastUpdateTimestamp,
			ManifestPeer ManifestPeer) throws Exception {
		// Stays empty for a negative timestamp, so no updated_at property is sent.
		String data = "";
		
		/*
		 * only set update property if really set
		 */
		if (lastUpdateTimestamp >= 0) {
			 
			 // The pattern gives date and time as yyyy-MM-dd HH:mm:ss.
			 String timestamp = ConvertUtils.TimestampToString(lastUpdateTimestamp, "%tF %tT", 2, Locale.GERMANY);
			 HashMap<Object, Object> postData = new HashMap<Object, Object>();
			 postData.put("updated_at", timestamp);
			 
			 // The body is a JSON object with the single key updated_at.
			 data = ConvertUtils.HashMapToJsonObject(postData);
		}
		
		
		// Uses whichever backend is active when the request is created.
		final URI uri = BackendManager.getActiveBackend().getManifestUri();
		return new ManifestRequest(context, uri, data, ManifestPeer);
	}
	
	/**
	 * parse from JSON
	 * 
	 * @param response
	 * @return response object
	 */
	protected BaseManifest parseManifest(BaseHttpResponse response) {
		// Replaces the inherited gson, so BaseManifest goes through manifestPeer on every parse.
		gson = new GsonBuilder().registerTypeAdapter(BaseManifest.class, manifestPeer).create();
		
		BaseManifest productList = gson.fromJson(response.getResponseBody(), BaseManifest.class);
		
		return productList;
	}
	
}
