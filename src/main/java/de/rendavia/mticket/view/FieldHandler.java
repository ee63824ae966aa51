/*
 * Abstract base that groups layout fields into a two-level map, request block name to model name
 * to field, in the order the fields are encountered. Subclasses pick sub-maps from this grouping
 * and implement filling, error routing and JSON serialization. The base supplies lookup by block,
 * navigation to the first failing field across blocks, and deny-list stripping of serialized JSON.
 * It also keeps a queue of unmatched validation errors that showUnhandeledValidationErrors
 * displays in one dialog and then clears.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess") public abstract class FieldHandler {

	public static final String TAG = FieldHandler.class.getSimpleName();

	public static final String NAME_PERSONALIZATION = "personalization";
	public static final String NAME_DATE = "validation_date";
	public static final String NAME_LOCATION = "location";
	public static final String NAME_QUANTITY = "quantity";
	public static final String NAME_DESTINATION = "destination";
	public static final String NAME_PERSON_NUMBER = "person_number";
	public static final String NAME_ZONES = "zones";
	public static final String NAME_SUB_PRODUCTS = "subproducts";
	public static final String NAME_VIA = "via";
	public static final String NAME_SWITCH = "personalization_switch";

	public static final String TYPE_CUSTOMER = "customer";
	public static final String TYPE_FIELD = "field";
	public static final String TYPE_CUSTOMER_CONSENT = "customer_consent";
	public static final String TYPE_FIXED = "fields";
	public static final String TYPE_SUB_PRODUCT = "subproducts";
	public static final String TYPE_PERSONALIZATION_PROPERTY = "personalization";
	public static final String TYPE_PAYMENT_PARAMETER = "payment_method";


	/**
	 * Deny map for getFieldValuesAsJson that strips "personalization_switch" from the "fields"
	 * block. It is a static mutable map shared by all callers.
	 */
	public static final Map<String, List<String>> DENY_PERSONALIZATION_SWITCH = new HashMap<String, List<String>>();

	static {
		final List<String> denyList1 = new LinkedList<String>();
		denyList1.add(NAME_SWITCH);
		DENY_PERSONALIZATION_SWITCH.put(TYPE_FIXED, denyList1);
	}


	/**
	 * Deny map that strips "validation_date" from the "fields" block of the serialized JSON.
	 */
	public static final Map<String, List<String>> DENY_VALIDATION_DATE = new HashMap<String, List<String>>();

	static {
		final List<String> denyList1 = new LinkedList<String>();
		denyList1.add(FieldHandler.NAME_DATE);
		DENY_VALIDATION_DATE.put(TYPE_FIXED, denyList1);
	}

	protected final List<LayoutBlockView> mLayoutBlocks;
	private LinkedHashMap<String, LinkedHashMap<String, LayoutFieldView>> mFields;
	private ArrayList<ValidationError> mUnhandeledValidationErrors = new ArrayList<ValidationError>();

	/**
	 * With non-null layoutBlocks, fields are taken from the blocks and layoutFields is ignored.
	 * Otherwise layoutFields must be non-null and the block list is empty, so getFirstErrorField
	 * returns null and getBlockView throws for any position.
	 */
	public FieldHandler(final List<LayoutBlockView> layoutBlocks, final List<LayoutFieldView> layoutFields) {
		if (layoutBlocks != null) {
			mLayoutBlocks = layoutBlocks;

			initMaps();

			for (LayoutBlockView lbv : layoutBlocks) {
				for (LayoutFieldView lfv : lbv.getFieldViews()) {
					mapFieldTypes(lfv);
				}
			}

		} else {
			mLayoutBlocks = new ArrayList<LayoutBlockView>();

			initMaps();
			for (LayoutFieldView lfv : layoutFields) {
				mapFieldTypes(lfv);
			}
		}
	}

	public LinkedHashMap<String, LinkedHashMap<String, LayoutFieldView>> getFields() {
		return mFields;
	}

	// returns the field map of the given request block (key in mFields)
	protected LinkedHashMap<String, LayoutFieldView> getSubMap(final String key) {
		// An absent block yields a new empty map that is not stored, so anything put into it is
		// lost.
		return ((mFields.containsKey(key)) ? mFields.get(key) : new LinkedHashMap<String, LayoutFieldView>());
	}

	public LinkedHashMap<String, LayoutFieldView> getPersonalizationFields() {
		return getSubMap(TYPE_PERSONALIZATION_PROPERTY);
	}

	public LinkedHashMap<String, LayoutFieldView> getFixedFields() {
		return getSubMap(TYPE_FIXED);
	}

	public LinkedHashMap<String, LayoutFieldView> getSubproductFields() {
		return getSubMap(TYPE_SUB_PRODUCT);
	}


	/**
	 * @return The first LayoutFieldView in the current set of LayoutFieldViews having an error.
	 */
	public LayoutFieldView getFirstErrorField() {
		// Searches blocks in list order and fields in each block's iteration order, so the result
		// is the earliest failing field on screen order.
		for (LayoutBlockView lbv : mLayoutBlocks) {
			Iterator<LayoutFieldView> fields = lbv.iterator();
			while (fields.hasNext()) {
				LayoutFieldView field = fields.next();
				if (field.getViewType().hasError()) {
					return field;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the index of the first block equal to the field's block. If no block matches, it
	 * returns the list size; for example, with blocks [A, B, C] a field in B gives 1 and a field
	 * in none gives 3.
	 */
	public int getLayoutBlockIndexByField(LayoutFieldView field) {
		int cnt = 0;
		for (LayoutBlockView bv : mLayoutBlocks) {
			if (field.getBlock().equals(bv)) {
				break;
			}
			cnt++;
		}
		return cnt;
	}

	public LayoutBlockView getBlockView(int position) {
		return mLayoutBlocks.get(position);
	}

	public abstract void fillFields(JsonObject fieldValues);

	public abstract void setErrors(List<ValidationError> errorList);

	public abstract JsonObject getFieldValuesAsJson(JsonObject json, boolean ignoreLocalErrors,
			final Map<String, List<String>> deniedFields);

	public JsonObject getFieldValuesAsJson(JsonObject json, boolean ignoreLocalErrors) {
		// An empty deny map means removeDeniedFields leaves the JSON untouched.
		return getFieldValuesAsJson(json, ignoreLocalErrors, new HashMap<String, List<String>>());
	}

	public boolean hasLocalErrors(boolean showErrors) {
		return false;
	}

	private void initMaps() {
		mFields = new LinkedHashMap<String, LinkedHashMap<String, LayoutFieldView>>();
	}

	private void mapFieldTypes(LayoutFieldView lfv) {
		// Fields without a model or request block are not grouped and are invisible to every
		// subclass. A repeated model name in the same block replaces the earlier field but keeps
		// its original position.
		if (lfv.getModel() != null && lfv.getModel().getRequestBlock() != null) {
			String block_key = lfv.getModel().getRequestBlock();

			if (!mFields.containsKey(block_key)) {
				LinkedHashMap<String, LayoutFieldView> block_map = new LinkedHashMap<String, LayoutFieldView>();
				mFields.put(block_key, block_map);
			}

			LinkedHashMap<String, LayoutFieldView> block_map = mFields.get(block_key);
			block_map.put(lfv.getModelName(), lfv);
		}
	}

	protected void addUnhandeledValidationError(ValidationError error) {
		mUnhandeledValidationErrors.add(error);
	}

	protected void clearUnhandeledValidationErrors() {
		mUnhandeledValidationErrors.clear();
	}

	protected boolean hasUnhandeledValidationErrors() {
		return mUnhandeledValidationErrors.size() > 0;
	}

	protected void showUnhandeledValidationErrors(Context context) {
		if (hasUnhandeledValidationErrors()) {
			CustomErrorDialog.showUnhandledErrorDialog(context, mUnhandeledValidationErrors);
		}
		// The queue is cleared even when no dialog was shown, so errors never carry over to the
		// next call.
		clearUnhandeledValidationErrors();
	}


	/**
	 * Mutates jsonObj in place and returns the same object. Each deny entry names a top-level
	 * block. If that block is an object, the listed keys are removed from it; if it is an array,
	 * they are removed from each object element; other value kinds are left alone. For example,
	 * {"fields":{"validation_date":"x","quantity":1}} with DENY_VALIDATION_DATE becomes
	 * {"fields":{"quantity":1}}.
	 */
	public JsonObject removeDeniedFields(final JsonObject jsonObj,
			final Map<String, List<String>> deniedFields) {
		if (jsonObj != null && deniedFields != null && !deniedFields.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : deniedFields.entrySet()) {
				if (jsonObj.has(entry.getKey())) {
					JsonElement jsonElement = jsonObj.get(entry.getKey());
					if (jsonElement.isJsonObject()) {
						final JsonObject jsonBlock = jsonElement.getAsJsonObject();
						for (String blockKey : entry.getValue()) {
							if (jsonBlock.has(blockKey)) {
								jsonBlock.remove(blockKey);
							}
						}
					} else if (jsonElement.isJsonArray()) {

						JsonArray jsonArray = jsonElement.getAsJsonArray();
						for (int i = 0; i < jsonArray.size(); i++) {
							JsonElement arrayElem = jsonArray.get(i);
							if (arrayElem.isJsonObject()) {
								final JsonObject arrayObject = arrayElem.getAsJsonObject();
								for (String blockKey : entry.getValue()) {
									if (arrayObject.has(blockKey)) {
										arrayObject.remove(blockKey);
									}
								}
							}
						}
					}
				}
			}
		}
		return jsonObj;
	}

}
