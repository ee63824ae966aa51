/*
 * Binds a product form's field views to JSON in both directions and routes validation results to
 * them. Fields come in three groups from the base handler: fixed fields, subproduct fields and
 * personalization fields. The constructors wire listeners between those groups. Later calls fill
 * them from a saved JSON object, place server errors on the matching view, collect their values
 * back into JSON, check local errors and build a summary. Personalization is served either by a
 * fixed "personalization_switch" field or by a short-lived DefaultFieldHandler over the
 * personalization fields, and the switch always takes precedence.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogChoiceSubProduct;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogSingleChoice;
import de.rendavia.mticket.view.viewtype2.ViewTypeMultipleSubProduct;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductFieldHandler extends FieldHandler {
    private static final String TAG = ProductFieldHandler.class.getSimpleName();
    /**
     * Read from each incoming subproduct object to match a chosen subproduct, and written as a
     * string with this product's id into the outgoing JSON.
     */
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String JSON_NAME_TICKET = "TicketName";

    public static final String JSON_NAME_SUMMARY = "Summary";

    public static final String REQUIRED = "required";
    private Context mContext;
    /**
     * Compared with ValidationError.getProductId to decide whether an error belongs to this
     * product's own fields or to one of its subproducts.
     */
    private int mProductId;

    public ProductFieldHandler(List<LayoutBlockView> blocks, Context context, int productId,
            LayoutFieldView.OnRefreshPriceListener listener) {
        // Blocks only, no plain field list; the three listener setups below run after the base
        // handler has built its field groups from these blocks.
        super(blocks, null);
        mContext = context;
        mProductId = productId;
        setPriceRefreshListener(listener);
        setZoneFieldCountRefreshListener();
        setSemesterTypeChangedListener();
    }

    /**
     * Only runs when a fixed "validation_date" field exists; its view type is cast to
     * OnUniversityChangedListener and registered on every personalization single-choice view, so
     * picking a university there reaches the validation date field.
     */
    private void setSemesterTypeChangedListener() {
        if (getFixedFields().containsKey("validation_date")) {
            LayoutFieldView layoutFieldView = getFixedFields().get("validation_date");
            ViewTypeDialogSingleChoice.OnUniversityChangedListener unversityChangeListener = (ViewTypeDialogSingleChoice.OnUniversityChangedListener) layoutFieldView
                    .getViewType();
            LinkedHashMap<String, LayoutFieldView> persoFields = getPersonalizationFields();
            if (persoFields.size() > 0) {
                for (Map.Entry<String, LayoutFieldView> field : persoFields.entrySet()) {
                    if (field.getValue().getViewType() instanceof ViewTypeDialogSingleChoice) {
                        ViewTypeDialogSingleChoice viewTypeDialogSingleChoice = (ViewTypeDialogSingleChoice) field
                                .getValue().getViewType();
                        viewTypeDialogSingleChoice.setOnUniversityChangedListener(unversityChangeListener);
                    }
                }
            }

        }
    }

    /**
     * Connects the fixed "zones" field to the first single-choice subproduct view found; the
     * return stops after that one match, so any later single-choice subproduct views get no zone
     * listener.
     */
    private void setZoneFieldCountRefreshListener() {
        LinkedHashMap<String, LayoutFieldView> subproductFields = getSubproductFields();
        if (subproductFields != null) {
            for (String key : getSubproductFields().keySet()) {
                ViewType viewType = getSubproductFields().get(key).getViewType();
                if (viewType instanceof ViewTypeDialogChoiceSubProduct && getFixedFields().containsKey("zones")) {
                    LayoutFieldView lvf = getFixedFields().get("zones");
                    ((ViewTypeDialogChoiceSubProduct) viewType).setOnRefreshZoneFieldCountListener(
                            (LayoutFieldView.OnRefreshZoneFieldCountListener) lvf.getViewType());
                    return;
                }
            }
        }
    }

    /**
     * Constructor for a plain field list without blocks
     */
    public ProductFieldHandler(List<LayoutFieldView> fields, Context context, boolean withoutBlocks, int productId,
            LayoutFieldView.OnRefreshPriceListener listener) {
        // Only the price listener is wired here; the zone and semester listeners are set up only
        // by the block-based constructor.
        super(null, fields);
        mContext = context;
        mProductId = productId;
        setPriceRefreshListener(listener);
    }

    /**
     * A null listener leaves every view unchanged; otherwise each view in the "fields",
     * "subproducts" and "personalization" groups reports price-relevant changes to the same
     * listener.
     */
    private void setPriceRefreshListener(LayoutFieldView.OnRefreshPriceListener listener) {
        if (listener != null) {
            for (String type : new String[] { "fields", "subproducts", "personalization" }) {
                for (LayoutFieldView lfv : getSubMap(type).values()) {
                    lfv.setOnRefreshPriceListener(listener);
                }
            }
        }
    }

    @Override
    public void fillFields(JsonObject fieldValues) {
        // Subproducts are filled first and then removed from the caller's object, so the loop
        // below never sees that key and the passed JsonObject is changed for the caller as well.
        LogCat.v(TAG, "fillFields:" + fieldValues.toString());
        // zuerst subproducts fuellen
        if (fieldValues.has("subproducts") && getSubproductFields() != null) {
            fillSubProductFields(fieldValues.get("subproducts").getAsJsonObject());
            fieldValues.remove("subproducts");
        }
        //fill the rest
        for (Map.Entry<String, JsonElement> entry : fieldValues.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // Top-level keys name field groups; only groups known to the handler whose value is a
            // JSON object are filled, and JSON null entries and unknown field names are skipped.
            LinkedHashMap<String, LinkedHashMap<String, LayoutFieldView>> fields = getFields();
            if (fields != null && fields.containsKey(key) && value.isJsonObject()) {
                LinkedHashMap<String, LayoutFieldView> fieldMap = fields.get(key);
                JsonObject fieldVals = value.getAsJsonObject();
                for (Map.Entry<String, JsonElement> elem : fieldVals.entrySet()) {
                    if (fieldMap.containsKey(elem.getKey()) && !elem.getValue().isJsonNull()) {
                        String elemKey = elem.getKey();
                        LayoutFieldView lfv = fieldMap.get(elemKey);
                        // Each known key gets its own conversion to the string setValue expects,
                        // e.g. quantity 3 becomes "3", and a zones array such as [1,2] is passed
                        // as its JSON text "[1,2]".
                        if (elemKey.equals("validation_date") || elemKey.equals("via") || elemKey
                                .equals("destination")) {
                            lfv.setValue(elem.getValue().getAsString());
                        } else if (elemKey.equals("person_number") || elemKey.equals("quantity")) {
                            lfv.setValue(String.valueOf(elem.getValue().getAsInt()));
                        } else if (elemKey.equals("zones")) {
                            LogCat.v(TAG, "fillFields: zonen value: " + elem.getValue().getAsJsonArray().toString());
                            lfv.setValue(elem.getValue().getAsJsonArray().toString());
                        } else if (elemKey.equals("location")) {
                            lfv.setValue(elem.getValue().getAsJsonObject().toString());
                        } else if (elemKey.equals("personalization")) {
                            // The nested personalization object is not set on a single view but
                            // handed to fillPersonalizationFields, which picks the switch field or
                            // the personalization list.
                            fillPersonalizationFields(elem.getValue().getAsJsonObject());
                        } else {
                            // sonstige Felder als String setzen
                            JsonElement elementValue = elem.getValue();
                            // String primitives are passed unquoted, other primitives as their
                            // JSON text (true becomes "true", 5 becomes "5"), and objects or
                            // arrays as serialized JSON.
                            if (elementValue.isJsonPrimitive()) {
                                JsonPrimitive primitiveValue = elementValue.getAsJsonPrimitive();
                                if (primitiveValue.isString()) {
                                    lfv.setValue(primitiveValue.getAsString());
                                } else {
                                    lfv.setValue(String.valueOf(elem.getValue()));
                                }
                            } else {
                                lfv.setValue(elementValue.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    public void fillFixedFields(JsonObject fieldValues) {

    }

    /**
     * The switch field receives the whole object to distribute to its children; otherwise a
     * temporary handler fills the personalization views under the "personalization" block name;
     * with neither, nothing is filled.
     */
    public void fillPersonalizationFields(JsonObject fieldValues) {
        LogCat.v(TAG, "fillPersonalizationFields: " + fieldValues.toString());
        if (getFixedFields().containsKey("personalization_switch")) {
            LayoutFieldView lfv = getFixedFields().get("personalization_switch");
            lfv.setChildFieldValues(fieldValues);
        } else if (getPersonalizationFields().size() > 0) {
            DefaultFieldHandler dfh = new DefaultFieldHandler(mContext, null,
                    new ArrayList<LayoutFieldView>(getPersonalizationFields().values()), "personalization");
            dfh.fillFields(fieldValues);
        }
    }

    /**
     * Each entry value is expected to be a JSON object carrying product_id; entries whose key has
     * no matching subproduct field are ignored.
     */
    private void fillSubProductFields(JsonObject fieldValues) {
        LogCat.v(TAG, "fillSubProductFields value: " + fieldValues.toString());
        for (Map.Entry<String, JsonElement> entry : fieldValues.entrySet()) {
            JsonObject jElem = (JsonObject) entry.getValue();
            String product_id = jElem.get(KEY_PRODUCT_ID).getAsString();
            if (getSubproductFields().containsKey(entry.getKey())) {
                LayoutFieldView lfv = getSubproductFields().get(entry.getKey());
                // Single-choice views take the whole object and are invalidated so they redraw
                // with the new choice.
                if (lfv.getViewType() instanceof ViewTypeDialogChoiceSubProduct) {
                    LogCat.v(TAG, "fillSubProductFields: SingleCoice" + " key: " + entry.getKey() + " value: " + jElem);
                    lfv.setValue(jElem.toString());
                    lfv.invalidate();
                } else if (lfv.getViewType() instanceof ViewTypeMultipleSubProduct) {
                    // Multiple-subproduct views only accept the object for their chosen product,
                    // e.g. chosen 42 with product_id "42" is set, "43" is skipped.
                    int subProdId = ((ViewTypeMultipleSubProduct) lfv.getViewType()).getChosenProductId();
                    if (subProdId == Integer.valueOf(product_id)) {
                        lfv.setValue(jElem.toString());
                    }
                }
            }
        }

    }

    @Override
    public void setErrors(List<ValidationError> errorList) {
        // Errors without a message are skipped, and only the "fields" and "personalization"
        // request blocks are routed; errors from other blocks are neither placed on a view nor
        // added to the unhandled list here.
        for (ValidationError error : errorList) {
            LogCat.v(TAG, "setErrors() error: " + error);
            if (error.getErrorMessage() != null) {
                String type = error.getRequestBlock();
                if (type != null) {
                    if (type.equals("fields")) {
                        filterSubProductErrors(error);
                    } else if (type.equals("personalization")) {
                        setErrorInPersonalizationField(error);
                    }
                }
            }
        }
        // alle die nicht gehandled wurden
        showUnhandeledValidationErrors(mContext);
    }

    private void filterSubProductErrors(ValidationError error) {
        // With mProductId 7, an error for product 7 goes to a fixed field and an error for product
        // 12 is matched against the subproduct views.
        if (error.getProductId() == mProductId) {
            setErrorInFixedField(error);
        } else {
            setErrorInSubProduct(error);
        }
    }

    private void setErrorInSubProduct(ValidationError error) {
        // The whole error is serialized with Gson because subproduct views receive it as JSON
        // rather than as a plain message.
        String jsonError = new Gson().toJson(error).toString();
        for (String key : getSubproductFields().keySet()) {
            LayoutFieldView lfv = getSubproductFields().get(key);
            ViewType view_type = lfv.getViewType();
            // Views of neither subproduct type keep 0 here, so only an error whose product id is 0
            // would match them.
            int subProdId = 0;
            if (view_type instanceof ViewTypeDialogChoiceSubProduct) {
                subProdId = ((ViewTypeDialogChoiceSubProduct) view_type).getChosenProductId();
            } else if (view_type instanceof ViewTypeMultipleSubProduct) {
                subProdId = ((ViewTypeMultipleSubProduct) view_type).getChosenProductId();
            }
            // The first subproduct view whose chosen product matches gets the error and ends the
            // search; without any match the error goes to the unhandled list.
            if (subProdId == error.getProductId()) {
                lfv.setError(jsonError);
                return;
            }
        }
        //falls er nicht gehandled wurde
        addUnhandeledValidationError(error);
    }

    private void setErrorInFixedField(ValidationError error) {
        String field = error.getFieldName();
        String message = error.getErrorMessage();
        // Fixed fields receive just the message text; an unknown or null field name with a message
        // is collected as unhandled instead.
        if (field != null && message != null && getFixedFields() != null && getFixedFields().containsKey(field)) {
            LayoutFieldView lfv = getFixedFields().get(field);
            lfv.setError(message);
        } else if (message != null) {
            addUnhandeledValidationError(error);
        }

    }

    private void setErrorInPersonalizationField(ValidationError error) {
        String jsonError = new Gson().toJson(error).toString();
        // The switch field receives the full error as JSON, while a single personalization view
        // below gets only the message; if neither a switch nor personalization fields exist, the
        // error is not placed or collected.
        if (getFixedFields() != null && getFixedFields().containsKey("personalization_switch")) {
            LayoutFieldView lfv = getFixedFields().get("personalization_switch");
            lfv.setError(jsonError);
        } else if (getPersonalizationFields() != null && getPersonalizationFields().size() > 0) {
            LayoutFieldView lfv = getPersonalizationFields().get(error.getFieldName());
            if (lfv != null) {
                lfv.setError(error.getErrorMessage());
            } else {
                addUnhandeledValidationError(error);
            }
        }
    }

    @Override
    public JsonObject getFieldValuesAsJson(JsonObject json, boolean ignoreLocalErrors,
            final Map<String, List<String>> deniedFields) {

        // The product id is written first, as a string, before any field can add its own
        // properties.
        json.addProperty(KEY_PRODUCT_ID, String.valueOf(mProductId));

        for (String key : getFixedFields().keySet()) {
            LayoutFieldView lfv = getFixedFields().get(key);
            json = lfv.getJsonValue(json, ignoreLocalErrors);
        }
        if (getPersonalizationFields() != null && getPersonalizationFields().size() > 0) {
            ArrayList<LayoutFieldView> persoFields = new ArrayList<>();
            for (LayoutFieldView lfv : getPersonalizationFields().values()) {
                // Views flagged as required for others are left out of the value collection; if
                // none remain, no personalization values are added.
                if (!lfv.isRequiredForOthers()) {
                    persoFields.add(lfv);
                }
            }
            if (persoFields.size() > 0) {
                DefaultFieldHandler dfh = new DefaultFieldHandler(mContext, null, persoFields,
                        "personalization");
                json = dfh.getFieldValuesAsJson(json, ignoreLocalErrors, deniedFields);
            }
        }
        // Subproduct values are added last, after fixed and personalization values.
        for (String key : getSubproductFields().keySet()) {
            LayoutFieldView lfv = getSubproductFields().get(key);
            json = lfv.getJsonValue(json, ignoreLocalErrors);
        }

        // Denied fields are removed only after all groups have written, so no group can add a
        // denied key back.
        return removeDeniedFields(json, deniedFields);
    }

    /**
     * All three checks always run instead of stopping at the first error, so with showLocalErrors
     * every group can mark its own faulty views.
     */
    @Override public boolean hasLocalErrors(final boolean showLocalErrors) {
        boolean error = false;
        if (hasLocalErrorsInFixedFields(showLocalErrors)) {
            error = true;
        }
        if (hasLocalErrorsInPersonalizationFields(showLocalErrors)) {
            error = true;
        }
        if (hasLocalErrorsInSubProductFields(showLocalErrors)) {
            error = true;
        }
        return error;
    }

    private boolean hasLocalErrorsInFixedFields(final boolean showLocalErrors) {
        boolean result = false;
        LayoutFieldView lfv;

        // Every fixed field is checked, not just up to the first error, so each faulty one can
        // show its error and be logged.
        for (String key : getFixedFields().keySet()) {
            lfv = getFixedFields().get(key);
            if (lfv.hasLocalError(showLocalErrors, mLayoutBlocks)) {
                result = true;
                LogCat.v(TAG, lfv.getModelLabel() + " hasLocalError");
            }
        }
        return result;
    }

    private boolean hasLocalErrorsInPersonalizationFields(final boolean showLocalErrors) {
        boolean hasLocalError = false;
        // Same precedence as filling: the switch field decides alone when present, otherwise a
        // temporary handler checks the personalization views.
        if (getFixedFields() != null && getFixedFields().containsKey("personalization_switch")) {
            LayoutFieldView lfv = getFixedFields().get("personalization_switch");
            hasLocalError = lfv.hasLocalError(showLocalErrors, mLayoutBlocks);
        } else if (getPersonalizationFields() != null && getPersonalizationFields().size() > 0) {
            DefaultFieldHandler dfh = new DefaultFieldHandler(mContext, null,
                    new ArrayList<LayoutFieldView>(getPersonalizationFields().values()),
                    "personalization");
            hasLocalError = dfh.hasLocalErrors(showLocalErrors);
        }
        return hasLocalError;

    }

    private boolean hasLocalErrorsInSubProductFields(final boolean showLocalErrors) {
        boolean result = false;
        LayoutFieldView lfv;
        // Like the fixed fields, every subproduct view is checked and logged rather than stopping
        // at the first hit.
        for (String key : getSubproductFields().keySet()) {
            lfv = getSubproductFields().get(key);
            if (lfv.hasLocalError(showLocalErrors, mLayoutBlocks)) {
                result = true;
                LogCat.v(TAG, lfv.getModelLabel() + " hasLocalError");
            }
        }
        return result;
    }

    /**
     * Assemble a Summary for Product, containing the name of the ticket and the summary values
     * @return Representation of {@link SummaryResult}
     */
    public SummaryResult buildSummaryResult() {
        // An empty list means no field is skipped.
        return buildSummaryResult(Collections.<String>emptyList());
    }

    /**
     * Assemble a Summary for Product with disallowed values, containing the name of the ticket and the summary values
     * @return Representation of {@link SummaryResult}
     */
    public SummaryResult buildSummaryResult(final Collection<String> dissalowedNames) {
        // A failed product lookup leaves the ticket name null, and an exception while walking the
        // blocks keeps the values gathered so far, so a summary is always returned.
        LogCat.d(TAG, "getProductSummary called with denied Fields:  " + dissalowedNames);
        // get Ticketname
        String productName = null;
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        try {
            final BaseProduct p = ProductPeer.getProductById(mContext, mProductId);
            productName = p.getTicketName();
        } catch (Exception e) {
            // product name stays null
        }

        // get content summaries
        try {
            for (LayoutBlockView block : mLayoutBlocks) {
                for (LayoutFieldView lfv : block) {
                    // Fields are skipped by their model name, so a name listed in the collection
                    // leaves that field's values out of the summary.
                    if (dissalowedNames.contains(lfv.getModel().getName())) {
                        continue; // skip
                    }
                    // Write active values to the summary
                    lfv.fillSummary(values);
                }
            }
        } catch (Exception e) {
            // keep the values collected so far
            LogCat.stackTrace(TAG, "exception while building summary", e);
        }

        return new SummaryResult(productName, values);
    }
}
