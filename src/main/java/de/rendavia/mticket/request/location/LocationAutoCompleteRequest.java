/*
 * Builds a GET request for location autocomplete against a given host, passing the search text in
 * a q parameter along with format=json. It turns the response body into a list of BaseLocation
 * through the inherited gson instance. A parse failure is logged and yields an empty list instead
 * of an exception.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpGetRequest2;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LocationAutoCompleteRequest extends HttpGetRequest2<List<BaseLocation>> {

	public static LocationAutoCompleteRequest create(Context context, String serverTrilatHost, String search) throws Exception {
		// The host string is used as given and the query is appended to it; URLEncoder turns
		// spaces into '+' and escapes reserved characters in the search text.
		URI uri = new URI(serverTrilatHost + "?format=json&q=" + URLEncoder.encode(search));
		return new LocationAutoCompleteRequest(context, uri);
	}

	public LocationAutoCompleteRequest(Context context, URI uri) throws Exception {
		super(context, uri);
	}

	@Override
	protected void processResponse(HttpResponseStatus status) throws Exception {
		status.getStatusCode();
	}

	@Override
	protected List<BaseLocation> createResponseObject(BaseHttpResponse response) {
		List<BaseLocation> result = new ArrayList<BaseLocation>();
		try {
			// The anonymous TypeToken subclass keeps the generic element type, so gson builds
			// BaseLocation items rather than untyped maps.
			Type listType = new TypeToken<List<BaseLocation>>() {
			}.getType();
			// If the body is empty or the JSON literal null, gson returns null, so callers can get
			// null as well as an empty list.
			result = gson.fromJson(response.getResponseBody(), listType);
		} catch (Exception e) {
			LogCat.e(LocationAutoCompleteRequest.class.getSimpleName(), "createResponseObject failed! " + e.getMessage());
		}
		return result;

	}

}
