/*
 * A location autocomplete field that asks a URL for suggestions through LocationAutoCompleteTask
 * and shows them with LocationAutoCompleteAdapter. The base class obtains both through the
 * createAdapter and createAutoCompleteTask hooks. Empty or invalid responses arrive through the
 * protected hooks here and are forwarded to optional listeners set by callers. Typed text is
 * matched to suggestions by exact, case-sensitive comparison with each location's complete name.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.view.edittext.autocomplete.AutoCompleteArrayAdapter;
import de.rendavia.mticket.view.edittext.autocomplete.AutoCompleteTask;
import de.rendavia.mticket.view.edittext.autocomplete.UrlBasedAutoCompleteEditText;

import java.util.ArrayList;

public class LocationAutoCompleteEditText extends UrlBasedAutoCompleteEditText<BaseLocation, AutoCompleteResult<BaseLocation>> {

	public interface OnEmptyResponseListener {

		void onEmptyResponse();
	}

	public interface OnInvalidResponseListener {

		void onInvalidResponse(BaseHttpResponse response);
	}

	/**
	 * Either listener may stay null; the matching hook then drops the event.
	 */
	private OnEmptyResponseListener mEmptyResponseListener;
	private OnInvalidResponseListener mInvalidResponseListener;

	public LocationAutoCompleteEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LocationAutoCompleteEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LocationAutoCompleteEditText(final Context context, final LayoutInflater inflater, final String url) {
		super(context, inflater, url);
	}

	public void setOnInvalidResponseListener(final OnInvalidResponseListener invalidResponseListener) {
		mInvalidResponseListener = invalidResponseListener;
	}

	@Override
	protected void onInvalidResponse(final BaseHttpResponse response) {
		if (mInvalidResponseListener != null) {
			mInvalidResponseListener.onInvalidResponse(response);
		}
	}

	public void setOnEmptyResponseListener(final OnEmptyResponseListener emptyResponseListener) {
		mEmptyResponseListener = emptyResponseListener;
	}

	@Override
	protected void onEmptyResponse() {
		if (mEmptyResponseListener != null) {
			mEmptyResponseListener.onEmptyResponse();
		}
	}

	@Override
	protected boolean autoCompleteListContainsEntry(final String entry) {
		boolean containsEntry = false;
		// Linear scan that stops at the first match, so an entry differing only in case or
		// surrounding whitespace counts as missing.
		for (BaseLocation location : getAdapterContent()) {
			if (location.getCompleteName().equals(entry)) {
				containsEntry = true;
				break;
			}
		}
		return containsEntry;
	}

	public BaseLocation getLocation() {
		// Returns the first adapter location whose complete name equals getText(), or null when
		// the adapter content holds no such location.
		for (BaseLocation location : getAdapterContent()) {
			if (location.getCompleteName().equals(getText())) {
				return location;
			}
		}
		return null;
	}

	@Override
	protected AutoCompleteArrayAdapter<BaseLocation> createAdapter(final ArrayList<BaseLocation> adapterContent) {
		return new LocationAutoCompleteAdapter(getContext(), adapterContent);
	}

	@Override
	protected AutoCompleteTask<? extends AutoCompleteResult<BaseLocation>> createAutoCompleteTask() {
		// Each call builds a fresh task with the base class start delay and the current
		// autocomplete URL, so a changed URL takes effect with the next task.
		return new LocationAutoCompleteTask(getContext(), AUTO_COMPLETE_START_DELAY, getAutoCompleteUrl());
	}

}
