/*
 * Field handler bound to a single request block. At construction it picks that block's field map
 * out of the base class grouping. It then fills those fields from a flat JSON object, routes
 * server validation errors to the matching fields, writes the field values back into JSON and
 * builds a summary map. Errors that match no field are queued in the base class and shown together
 * in one dialog.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultFieldHandler extends FieldHandler {

	public static final String REQUIRED = "required";

	private static final String TAG = DefaultFieldHandler.class.getSimpleName();

	private Context mContext;
	private LinkedHashMap<String, LayoutFieldView> mFieldMap;

	public DefaultFieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
			final List<LayoutFieldView> layoutFields, final String requestBlock) {
		super(layoutBlocks, layoutFields);
		mContext = context;
		// The map returned by getFields() is the same instance held by the base class, not a copy.
		// If the block is unknown, a new empty map is used, so every later loop does nothing.
		mFieldMap = mapListType(requestBlock);
	}

	private LinkedHashMap<String, LayoutFieldView> mapListType(final String requestBlock) {
		LinkedHashMap<String, LayoutFieldView> map;
		LogCat.v(TAG, "mapListType:" + requestBlock);
		// noinspection SimplifiableIfStatement
		if (getFields().containsKey(requestBlock)) {
			LogCat.v(TAG, "mapListType: gefunden");
			map = getFields().get(requestBlock);
		} else {
			LogCat.v(TAG, "mapListType: empty");
			map = new LinkedHashMap<String, LayoutFieldView>();
		}

		return map;
	}

	@Override public void fillFields(final JsonObject fieldValues) {
		// Top-level keys are model names within this block. JSON nulls are skipped, values are
		// read as strings, and keys with no field here are ignored.
		for (Map.Entry<String, JsonElement> elem : fieldValues.entrySet()) {
			String key = elem.getKey();
			JsonElement json_value = elem.getValue();
			if (!json_value.isJsonNull()) {
				String value = elem.getValue().getAsString();
				if (mFieldMap != null && mFieldMap.containsKey(key)) {
					LayoutFieldView lfv = mFieldMap.get(key);
					lfv.setValue(value);
				}
			}
		}
	}

	@Override public void setErrors(final List<ValidationError> errorList) {
		for (ValidationError error : errorList) {
			LogCat.v(TAG, "error: " + error.toString());
			// Errors whose code is "required" are dropped entirely: they are neither set on a
			// field nor queued for the dialog. Errors with a null message are dropped too.
			if (error.getErrorMessage() != null && !error.getErrorCode().equals(REQUIRED)) {
				if (mFieldMap != null && mFieldMap.containsKey(error.getFieldName())) {
					LogCat.v(TAG, "setErrors() LayoutFieldView found");
					LayoutFieldView lfv = mFieldMap.get(error.getFieldName());
					lfv.setError(error.getErrorMessage());
				} else {
					if (error.getErrorMessage() != null) {
						addUnhandeledValidationError(error);
					}
				}
			}
		}
		// Runs once after the loop, so all unmatched errors appear in a single dialog; the queue
		// is cleared afterwards.
		showUnhandeledValidationErrors(mContext);
	}

	@Override public JsonObject getFieldValuesAsJson(JsonObject json, boolean ignoreLocalErrors,
			final Map<String, List<String>> deniedFields) {
		// Each field contributes its value in insertion order, and the object returned by each
		// field replaces json for the next one.
		for (String key : mFieldMap.keySet()) {
			LayoutFieldView lfv = mFieldMap.get(key);
			json = lfv.getJsonValue(json, ignoreLocalErrors);
		}

		// remove denied fields
		json = removeDeniedFields(json, deniedFields);

		return json;
	}

	@Override public boolean hasLocalErrors(boolean showErrors) {
		boolean hasErrors;
		// noinspection SimplifiableIfStatement
		if (super.hasLocalErrors(showErrors)) {
			hasErrors = true;
		} else {
			hasErrors = false;
			for (String key : mFieldMap.keySet()) {
				LayoutFieldView lfv = mFieldMap.get(key);
				if (lfv.hasLocalError(showErrors, mLayoutBlocks)) {
					hasErrors = true;
					LogCat.v(TAG, lfv.getModelLabel() + " hasLocalError");
				}
			}
		}

		return hasErrors;
	}

	public SummaryResult getSummaryOfFieldsAsJSON() {
		return getSummaryOfFieldsAsJSON(Collections.<String>emptyList());
	}

	/**
	 * Entries are filled in field insertion order, skipping the model names in deniedNames. The
	 * first SummaryResult argument is always null here.
	 */
	public SummaryResult getSummaryOfFieldsAsJSON(final Collection<String> deniedNames) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, LayoutFieldView> entry : mFieldMap.entrySet()) {
			if (!deniedNames.contains(entry.getKey())) {
				entry.getValue().fillSummary(map);
			}
		}
		return new SummaryResult(null, map);

	}

}
