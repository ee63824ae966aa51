/*
 * Field handler spanning several request blocks selected by a bit mask. Each set flag maps to a
 * block name, and blocks present in the base grouping are kept in mTypes. Filling, error routing,
 * serialization and local error checks then run over only those selected blocks, with JSON nested
 * one object per block.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlaggedFieldHandler extends FieldHandler {

	public static final String TAG = FlaggedFieldHandler.class.getSimpleName();

	public static final int FIELD_FLAG_CUSTOMER_CONSENT = 8;
	public static final int FIELD_FLAG_PAYMENT = 32;
	public static final int FIELD_FLAG_CUSTOMER = 64;
	public static final int FIELD_FLAG_PERSONALIZATION = 4;
	public static final int FIELD_FLAG_SUB_PRODUCT = 2;
	public static final int FIELD_FLAG_FIXED = 1;

	/**
	 * Iteration order of this array fixes the order of blocks in mTypes and so the order of
	 * filling and serialization.
	 */
	public static final int[] FLAGS = { FIELD_FLAG_FIXED, FIELD_FLAG_SUB_PRODUCT, FIELD_FLAG_PERSONALIZATION,
			FIELD_FLAG_CUSTOMER_CONSENT,
			FIELD_FLAG_PAYMENT,
			FIELD_FLAG_CUSTOMER };

	/**
	 * Every flag in FLAGS has an entry here, so the empty default in mapFieldFlags is never
	 * returned for them.
	 */
	private static final SparseArray<String> FLAGS_TO_TYPES = new SparseArray<String>();


	static {
		FLAGS_TO_TYPES.append(FIELD_FLAG_FIXED, TYPE_FIXED);
		FLAGS_TO_TYPES.append(FIELD_FLAG_SUB_PRODUCT, TYPE_SUB_PRODUCT);
		FLAGS_TO_TYPES.append(FIELD_FLAG_PERSONALIZATION, TYPE_PERSONALIZATION_PROPERTY);
		FLAGS_TO_TYPES.append(FIELD_FLAG_CUSTOMER_CONSENT, TYPE_CUSTOMER_CONSENT);
		FLAGS_TO_TYPES.append(FIELD_FLAG_PAYMENT, TYPE_PAYMENT_PARAMETER);
		FLAGS_TO_TYPES.append(FIELD_FLAG_CUSTOMER, TYPE_CUSTOMER);
	}

	private Map<String, Map<String, LayoutFieldView>> mTypes;
	private final Context mContext;

	public FlaggedFieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
			final List<LayoutFieldView> layoutFields,
			final int typeFlags) {
		super(layoutBlocks, layoutFields);
		// For example, typeFlags 5 (1 | 4) selects the "fields" and "personalization" blocks if
		// they have fields. Bits not listed in FLAGS, such as 16, are ignored, and 0 selects
		// nothing, so every operation becomes a no-op.
		mTypes = mapFieldFlags(typeFlags);
		mContext = context;
	}

	private Map<String, Map<String, LayoutFieldView>> mapFieldFlags(final int typeFlags) {
		LinkedHashMap<String, Map<String, LayoutFieldView>> map;
		map = new LinkedHashMap<String, Map<String, LayoutFieldView>>();

		for (int flag : FLAGS) {
			if ((flag & typeFlags) != 0) {
				String key = FLAGS_TO_TYPES.get(flag, "");
				if (getFields().containsKey(key)) {
					LinkedHashMap<String, LayoutFieldView> subMap = getFields().get(key);
					// Stores the base class sub-map itself, so both classes see the same field
					// instances.
					map.put(key, subMap);
				}
			}
		}
		return map;
	}

	@Override public void fillFields(final JsonObject fieldValues) {
		// Expects {"block": {"name": value}}. Top-level values that are not objects, blocks that
		// are not selected, JSON nulls and unknown names are all skipped.
		for (Map.Entry<String, JsonElement> entry : fieldValues.entrySet()) {
			if (entry.getValue().isJsonObject()) {
				JsonObject jsonVals = entry.getValue().getAsJsonObject();

				Map<String, LayoutFieldView> layoutFieldMap = mTypes.get(entry.getKey());
				if (layoutFieldMap != null) {
					for (Map.Entry<String, JsonElement> jsonEntry : jsonVals.entrySet()) {
						if (!jsonEntry.getValue().isJsonNull()) {
							LayoutFieldView layoutFieldView = layoutFieldMap.get(jsonEntry.getKey());
							if (layoutFieldView != null) {
								layoutFieldView.setValue(jsonEntry.getValue().getAsString());
							}
						}
					}
				}
			}
		}
	}

	@Override public JsonObject getFieldValuesAsJson(JsonObject json, boolean ignoreLocalErrors,
			final Map<String, List<String>> deniedFields) {
		for (Map.Entry<String, Map<String, LayoutFieldView>> mapEntry : mTypes.entrySet()) {
			for (Map.Entry<String, LayoutFieldView> fieldEntry : mapEntry.getValue().entrySet()) {
				LayoutFieldView lfv = fieldEntry.getValue();
				lfv.getJsonValue(json, ignoreLocalErrors);
			}
		}

		// remove denied fields
		json = removeDeniedFields(json, deniedFields);

		return json;
	}

	@Override public void setErrors(final List<ValidationError> errorList) {
		for (ValidationError error : errorList) {
			String msg = error.getErrorMessage();
			String rb = error.getRequestBlock();
			String fn = error.getFieldName();
			// A field is matched only when both the request block and the field name match a
			// selected block. Unlike the single-block handler, "required" errors are not filtered
			// out. Unmatched errors with a message are queued for the dialog.
			if (msg != null && mTypes.containsKey(rb) && mTypes.get(rb).containsKey(fn)) {
				LayoutFieldView lfv = mTypes.get(rb).get(fn);
				lfv.setError(msg);
			} else {
				if (msg != null) {
					addUnhandeledValidationError(error);
				}
			}
		}
		showUnhandeledValidationErrors(mContext);
	}

	@Override public boolean hasLocalErrors(boolean showErrors) {

		boolean hasErrors;
		// noinspection SimplifiableIfStatement
		if (super.hasLocalErrors(showErrors)) {
			hasErrors = true;
		} else {
			hasErrors = false;
			// Checks every field of every selected block without stopping early, so each failing
			// field can show its error.
			for (Map.Entry<String, Map<String, LayoutFieldView>> element : mTypes.entrySet()) {
				for (Map.Entry<String, LayoutFieldView> elem : element.getValue().entrySet()) {
					if (elem.getValue() != null) {
						LayoutFieldView lfv = elem.getValue();
						if (lfv.hasLocalError(showErrors, mLayoutBlocks)) {
							hasErrors = true;
							LogCat.v(TAG, elem.getValue().getModelLabel() + " hasLocalError");
						}
					}
				}
			}
		}
		return hasErrors;
	}

}
