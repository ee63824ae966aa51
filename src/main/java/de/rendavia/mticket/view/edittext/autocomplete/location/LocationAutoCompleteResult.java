/*
 * Wraps an executed LocationAutoCompleteRequest as an AutoCompleteResult. The suggestion list and
 * HTTP response are read from the request on every call rather than stored.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.location.LocationAutoCompleteRequest;

import java.util.List;

public class LocationAutoCompleteResult implements AutoCompleteResult<BaseLocation> {

	private final LocationAutoCompleteRequest mRequest;

	public LocationAutoCompleteResult(final LocationAutoCompleteRequest request) {
		// Rejecting null here lets both getters use the request without checks.
		if (request == null) {
			throw new IllegalArgumentException("request must be NON_Null!");
		}
		mRequest = request;
	}

	@Override
	public List<BaseLocation> getAutocompleteResult() {
		// The cast only checks that the response object is a List; its elements are assumed to be
		// BaseLocation unchecked.
		return (List<BaseLocation>) mRequest.getResponseObject();
	}

	@Override
	public BaseHttpResponse getResponse() {
		return mRequest.getResponse();
	}
}
