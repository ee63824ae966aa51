/*
 * Background step of location autocomplete: builds a LocationAutoCompleteRequest from the
 * configured URL and the typed text, runs it, and wraps it in a LocationAutoCompleteResult.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.location.LocationAutoCompleteRequest;
import de.rendavia.mticket.view.edittext.autocomplete.AutoCompleteTask;

public class LocationAutoCompleteTask extends AutoCompleteTask<LocationAutoCompleteResult> {

	public final static String TAG = LocationAutoCompleteTask.class.getSimpleName();

	protected String mUrl;

	public LocationAutoCompleteTask(final Context c, final int delayTime, final String url) {
		super(c, delayTime);
		mUrl = url;
	}

	@Override
	protected LocationAutoCompleteResult doInBackground(final String... params) {
		super.doInBackground(params);

		LocationAutoCompleteRequest req = null;
		try {
			// params[0] is the query; an empty params array throws here, is logged, and the task
			// yields null.
			req = LocationAutoCompleteRequest.create(getContext(), mUrl, params[0]);
			req.execute();
		} catch (Exception e) {
			LogCat.stackTrace(TAG, "Exception while creating Request", e);
		}
		// Null only when creating the request failed; if execute throws after creation, the
		// request is still wrapped, so callers must inspect its response.
		return req != null ? new LocationAutoCompleteResult(req) : null;
	}
}
