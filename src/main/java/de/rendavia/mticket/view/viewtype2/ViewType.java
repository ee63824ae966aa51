/*
 * Builds one form input field on top of a view holder supplied by a subclass, and tracks the
 * field's raw value, validated value and error text against validators read from the field model's
 * content map. The constructor fixes the order of setup: it parses the validators, creates the
 * holder through onCreateView, applies the initial value, shows the description, applies read-only
 * disabling, and finally either wires up clicks or hides the field. Value changes go through
 * setValue, which stores the raw value first so validators can read it, then validates it if
 * asked. Each change of value, error or enabled state reaches the subclass as a call to
 * onUpdateValueInView with STATE_ flags. Request JSON is built by the subclass's getJsonValue with
 * the help of the request-block methods here.
 */
package de.rendavia.mticket.view.viewtype2;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.gson.ValidatorDeserializer;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.ViewTypeInterface;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rentero.mobile.android.mvv.R;

import java.util.List;
import java.util.Map;

public abstract class ViewType implements View.OnClickListener, ViewTypeInterface {

    public static final String TAG = ViewType.class.getSimpleName();
    /**
     * Keys looked up in the model's content map.
     */
    protected static final String VALUE = "value";
    protected static final String DEFAULT = "default";
    protected static final String EMPTY_LABEL = "empty_label";
    protected static final String DESCRIPTION = "description";
    protected static final String KEYBOARD_TYPE = "keyboard_type";
    protected static final String HIDDEN = "hidden";
    protected static final String REQUIRED = "required";
    /**
     * Bit flags combined into the state argument of onUpdateValueInView; for example, setting a
     * value without validation passes STATE_RAW_VALUE | STATE_VALUE, which is 0x21.
     */
    protected static final int STATE_VALUE = 0x01;
    protected static final int STATE_ERROR = 0x02;
    protected static final int STATE_ENABLED = 0x04;
    protected static final int STATE_DISABLED = 0x08;
    protected static final int STATE_RAW_VALUE = 0x20;
    protected static final String READONLY = "readonly";

    /**
     * The unvalidated value that validators read through getValueToValidate; it is kept apart from
     * the validated value in mInputValues.
     */
    private String mRawValue;

    /**
     * The constructor sets this before the holder exists, so at that point only the flag is stored
     * and nothing is sent to the view.
     */
    protected boolean enabled = true;

    private final FieldType mFieldType;

    private final LayoutFieldView mFieldView;
    private InputValueModel mInputValues;
    /**
     * Assigned in parseValidators. The list is created before any parsing, so it is non-null even
     * when the validator parsing throws.
     */
    private ValidatorList mValidators;
    /**
     * May be null when onCreateView returns null; onUpdateValueInView can then be called with a
     * null holder.
     */
    private final ViewTypeViewHolder mReturningView;

    /**
     * Lets the base class set the label, description, error and value text, their colours and
     * visibility, and the input type without knowing the subclass's layout.
     */
    public interface ViewTypeViewHolder {
        ViewGroup getRootView();

        void setLabelText(CharSequence text);

        void setLabelVisibility(int visibility);

        void setDescriptionText(CharSequence text);

        void setDescriptionVisibility(int visibility);

        void setErrorText(CharSequence text);

        void setErrorVisibility(int visibility);

        void setValueText(CharSequence text);

        void setValueVisibility(int visibility);

        void setLabelTextColor(int color);

        void setDescriptionColor(int color);

        void setErrorTextColor(int color);

        void setValueTextColor(int color);

        void setValueTextInputType(int inputType);
    }

    public boolean isHidden() {
        if ((getModelContent() != null) && (getModelContent().containsKey(HIDDEN))) {
            // The hidden entry is unboxed directly, so it has to be a Boolean.
            return (Boolean) getModelContent().get(HIDDEN);
        }
        return false;
    }

    public boolean isReadOnly() {
        // Unlike isHidden, this does not check for a null content map, and the readonly entry has
        // to be a Boolean.
        if (getModelContent().containsKey(READONLY)) {
            return (Boolean) getModelContent().get(READONLY);
        }
        return false;
    }

    public boolean isRequired() {
        if (getModelContent().containsKey(REQUIRED)) {
            Object o = getModelContent().get(REQUIRED);
            if (o != null) {
                // Goes through toString, so both Boolean true and the string "true" count as
                // required; "yes" or "1" give false.
                return Boolean.valueOf(o.toString());
            }
        }
        return false;
    }

    public ViewType(LayoutFieldView lfv, FieldType fieldType) {
        this(lfv, fieldType, true);
    }

    public ViewType(LayoutFieldView lfv, FieldType fieldType, boolean enabled) {
        setViewEnabled(enabled);
        mFieldView = lfv;
        mFieldType = fieldType;
        mInputValues = new InputValueModel();

        // Runs before onCreateView. It needs only mFieldView, which is set above, because it reads
        // the model content and isRequired.
        parseValidators(fieldType);

        // Runs inside the superclass constructor, so fields that a subclass initialises in its own
        // declarations or constructor are not yet set when onCreateView runs.
        mReturningView = onCreateView(getInflater(), getModel());

        // Read-only fields take the model's value entry; other fields take the default entry or
        // getDefaultValue.
        setValue();

        setDescription();

        disableViewIfNecessary();

        if (mReturningView != null) {
            // A hidden field is set to GONE and gets no click listener; a visible field forwards
            // root-view clicks to onViewClick through onClick.
            if (!isHidden()) {
                mReturningView.getRootView().setOnClickListener(this);
            } else {
                mReturningView.getRootView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called once, from the constructor. Returning null makes getView return null and makes label
     * and description updates skip.
     */
    protected abstract ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField baseLayoutField);

    /**
     * The value argument carries the value text for STATE_VALUE, the error text for STATE_ERROR,
     * and null for enable or disable updates.
     */
    protected abstract void onUpdateValueInView(ViewTypeViewHolder holder, String value, int state);

    /**
     * Adds the value of this input field to the given JSON object.
     *
     * @return The JSON object including the value of this input field.
     */
    public abstract JsonObject getJsonValue(JsonObject json, boolean ignoreLocalErrors);

    protected abstract void onViewClick(ViewTypeViewHolder holder);

    public View getView() {
        return mReturningView != null ? mReturningView.getRootView() : null;
    }

    public void setLabel(String text) {
        if(mReturningView != null) {
            mReturningView.setLabelText(text);
        }
    }

    public final LayoutFieldView getFieldView() {
        return mFieldView;
    }

    public final LayoutInflater getInflater() {
        return getFieldView().getInflater();
    }

    public final BaseLayoutField getModel() {
        return getFieldView().getModel();
    }

    public final Map<String, Object> getModelContent() {
        return getModel().getContent();
    }

    public final Context getContext() {
        return getFieldView().getContext();
    }

    public final Resources getResources() {
        return getContext().getResources();
    }

    public final FieldType getFieldType() {
        return mFieldType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ValidatorList getValidators() {
        return mValidators;
    }

    public void setValue(String value, boolean doValidate) {
        // The raw value has to be stored before validateInput runs, because the validators read it
        // through getValueToValidate.
        setValueToValidate(value);
        if (doValidate) {
            // Shows only local errors, not form errors, and passes no block views.
            if (validateInput(false, true, null)) {
                resetError();
                setValidatedValue(value);
                onUpdateValueInView(mReturningView, value, STATE_VALUE);
            } else {
                // When validation fails, the raw value is cleared while the validated value from
                // an earlier call stays in place.
                setValueToValidate(null);
            }
        } else {
            // Without validation, the value is accepted as validated as it is, which also clears
            // any stored error.
            setValidatedValue(value);
            onUpdateValueInView(mReturningView, value, STATE_RAW_VALUE | STATE_VALUE);
        }
    }

    /**
     * Unlike the two-argument version, a failed validation leaves the raw value set, and the
     * caller chooses which errors are shown.
     */
    public void setValue(String value, boolean doValidate, boolean showLocalError, boolean showFormError) {
        setValueToValidate(value);
        if (doValidate) {
            if (validateInput(showFormError, showLocalError, null)) {
                resetError();
                setValidatedValue(value);
                onUpdateValueInView(mReturningView, value, STATE_VALUE);
            }
        } else {
            setValidatedValue(value);
            onUpdateValueInView(mReturningView, value, STATE_RAW_VALUE | STATE_VALUE);
        }
    }

    //todo probably replace by the usage of fieldHandler and setErrors or showErrors?!
    public boolean validateInput() {
        return validateInput(false);
    }

    public boolean validateInput(boolean showErrors) {
        return validateInput(showErrors, showErrors, null);
    }

    /**
     * On success, resetError resets the validators, clears the stored error and sends the enabled
     * or disabled state to the view. On failure, the list's message goes to
     * setLocalValidationError, a no-op here, and/or to setError, which stores it and sends
     * STATE_ERROR. The layoutBlockViews argument is passed on to the validators.
     */
    public boolean validateInput(boolean showErrorsInForm, boolean showLocalErrors, List<LayoutBlockView> layoutBlockViews) {
        boolean valid = mValidators.validateInput(this, layoutBlockViews);
        if (valid) {
            resetError();
        } else {
            String errorMessage = mValidators.getValidatorErrorMessage(this);
            if (showLocalErrors) {
                setLocalValidationError(errorMessage);
            }
            if (showErrorsInForm) {
                setError(errorMessage);
            }
        }
        return valid;
    }

    /**
     * Validate all ChildViews
     *
     * @param showLocalErrors showlocal errors
     * @return true if all child views are valid
     */
    public boolean validateChilds(boolean showLocalErrors) {
        // The base type has no child fields, so it always reports them as valid.
        return true;
    }

    public void setValue(String value) {
        setValue(value, true);
    }

    @Override
    public String getValue() {
        // Returns the validated value, not the raw one; it is null until a value passes validation
        // or is set without validation.
        return mInputValues.getValidatedValue();
    }

    @Override
    public String getValueToValidate() {
        return mRawValue;
    }

    public void setValueToValidate(String val) {
        mRawValue = val;
    }

    public void setError(String error) {
        mInputValues.setError(error);
        // Makes hasError true until resetError or setValidatedValue clears the error.
        this.onUpdateValueInView(mReturningView, error, STATE_ERROR);
    }

    /**
     * A hook for subclasses that show local validation messages; it does nothing here.
     */
    public void setLocalValidationError(String error) {
        //Empty Method
    }

    public String getError() {
        return mInputValues.getError();
    }

    public void resetError() {
        // Resetting the validator list is what makes hasValidationError false again.
        mValidators.reset();
        mInputValues.setError(null);
        this.onUpdateValueInView(getViewHolder(), null, enabled ? STATE_ENABLED : STATE_DISABLED);
    }

    public boolean hasError() {
        // Validation Errors
        // Errors from fieldhandler
        return hasValidationError() || mInputValues.getError() != null;
    }

    public boolean hasValidationError() {
        return mValidators.hasValidationError();
    }

    public void setViewEnabled(boolean enabled) {
        this.enabled = enabled;
        // Null during construction because the holder is not created yet; after that, the root
        // view and the subclass are both updated.
        if(getView() != null) {
            getView().setEnabled(enabled);
            this.onUpdateValueInView(getViewHolder(), null, enabled ? STATE_ENABLED : STATE_DISABLED);
        }
    }

    public void fillSummary(Map<String, Object> map) {
        // Adds an entry only when a validated value exists and both this view and its field view
        // are VISIBLE. The key is the model label, so two fields with the same label overwrite
        // each other.
        if (mInputValues.hasValidValue() && getView() != null && getView().getVisibility() == View.VISIBLE
                && getFieldView().getVisibility() == View.VISIBLE) {
            map.put(getSummaryKey(), getSummaryValue());
        }
    }

    /**
     * Subclasses override this to show something other than the stored value.
     */
    protected String getSummaryValue() {
        return mInputValues.getValidatedValue();
    }

    protected String getSummaryKey() {
        return getModel().getLabel();
    }

    public boolean hasValidatedValue() {
        return mInputValues.hasValidValue();
    }

    private void setValidatedValue(String validatedValue) {
        // Through InputValueModel, this also clears the stored error.
        mInputValues.setValidatedValue(validatedValue);
    }

    @Override
    public void onClick(View view) {
        this.onViewClick(getViewHolder());
    }

    private ViewTypeViewHolder getViewHolder() {
        return mReturningView;
    }

    protected TextWatcher getValueTextWatcher() {
        TextWatcher watcher = new TextWatcher() {
            // Captured in beforeTextChanged so that afterTextChanged can compare the new text with
            // it.
            String text_old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text_old = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogCat.v(TAG, "TextWatcher: new: " + s.toString() + " old: " + text_old);
                // Refreshes the price when a required field is non-empty, even if the text did not
                // change, or when the text changed. For example, retyping "5" over "5" refreshes
                // only if the field is required; changing "5" to "" on a field that is not
                // required also refreshes.
                if ((getFieldView().isRequired() && (s.toString().length() > 0)) || !text_old.equals(s.toString())) {
                    getFieldView().triggerRefreshPriceListener();
                }
            }
        };
        return watcher;
    }

    /**
     * Two separate try blocks are used so that a failure while parsing the validators list still
     * lets the required check add its validator; exceptions are logged and swallowed.
     */
    private void parseValidators(FieldType type) {
        // parse validators
        mValidators = new ValidatorList();
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> mapValidators = (List<Map<String, Object>>) getModelContent().get("validators");
            if (mapValidators != null) {
                mValidators.addValidator(ValidatorDeserializer.deserialize(mapValidators));
            }
        } catch (Exception ex) {
            LogCat.stackTrace(TAG, "Exception while initialising Validators", ex);
        }
        try {

            if (isRequired()) {
                // check if RequiredValidator is already defined
                if (mValidators.getValidatorByClass(RequiredValidator.class) == null) {
                    mValidators.addValidator(new RequiredValidator(getResources().getString(R.string.field_required)));
                }
            }

        } catch (Exception ex) {
            LogCat.stackTrace(TAG, "Exception while initialising Validators", ex);
        }
    }

    private void disableViewIfNecessary() {
        if (getModelContent().containsKey(READONLY)) {
            // A true value disables the view and a false value explicitly enables it; if the key
            // is absent, the constructor's enabled flag stays as it is.
            boolean readonly = (Boolean) getModelContent().get(READONLY);
            setViewEnabled(!readonly);
        }
    }

    private void setValue() {
        String val = "";
        // For a read-only field with value 42, val becomes "42", and a null value gives "". A
        // read-only field without a value key falls through to the default, which may be null.
        if (isReadOnly() && (getModelContent().containsKey(VALUE))) {
            Object object = getModel().getContent().get(VALUE);
            if (object != null) {
                val = object.toString();
            }
        } else {
            val = getDefaultValueFromContent();
        }

        // The model gets the value unvalidated through setValue(val, false); the view is then sent
        // the same value again with STATE_VALUE alone.
        if (shouldSetDefaultValueInModel()) {
            setDefaultValueInModel(val);
        }
        if (shouldSetDefaultValueInView()) {
            setDefaultValueInView(val);
        }
    }

    /**
     * Subclasses return false to keep the initial value out of the model.
     */
    public boolean shouldSetDefaultValueInModel() {
        return true;
    }

    public boolean shouldSetDefaultValueInView() {
        return true;
    }

    protected String getDefaultValueFromContent() {
        // The default entry is converted with toString, so an Integer 3 becomes "3"; only a
        // missing or null entry falls back to getDefaultValue.
        return getModelContent().get(DEFAULT) != null ? getModelContent().get(DEFAULT).toString() : getDefaultValue();
    }

    protected String getDefaultValue() {
        return null;
    }

    // TODO could be inlined
    protected void setDefaultValueInModel(String val) {
        setValue(val, false);
    }

    protected void setDefaultValueInView(String value) {
        // Skipped when onCreateView returned no holder.
        if (mReturningView != null) {
            onUpdateValueInView(mReturningView, value, STATE_VALUE);
        }
    }

    /**
     * Sets the description, if set
     */
    private void setDescription() {
        if (mReturningView != null) {
            // The description is shown only when it is non-null and non-empty; otherwise the row
            // is set to GONE.
            if ((mFieldView.getModelDescription() != null) && (mFieldView.getModelDescription().length() > 0)) {
                mReturningView.setDescriptionText(mFieldView.getModelDescription());
                mReturningView.setDescriptionVisibility(View.VISIBLE);
            } else {
                mReturningView.setDescriptionVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a JSON string representation of a value to a request block.
     * The property key is the name of the model field.
     * The request block is named by {@code value::request_block}.
     *
     * @param jsonValue A Request that already has attached some value fields.
     * @param value     Value to add to the request.
     * @return jsonValue request, including all attached fields
     */
    protected JsonObject addPropertyToRequestBlock(JsonObject jsonValue, String value) {
        // With request block "customer", field name "email" and value "a@b", json becomes
        // {"customer":{"email":"a@b"}}. An existing block object is fetched and added to, so
        // properties already in it are kept.
        JsonObject request = getRequestBlockAsJsonObject(jsonValue, getRequestBlockName());
        request.addProperty(getModel().getName(), value);
        jsonValue.add(getRequestBlockName(), request);
        return jsonValue;
    }

    protected JsonObject addJsonElementToRequestBlock(JsonObject jsonValue, JsonElement jsonElement) {
        JsonObject request = getRequestBlockAsJsonObject(jsonValue, getRequestBlockName());
        request.add(getModel().getName(), jsonElement);
        jsonValue.add(getRequestBlockName(), request);
        return jsonValue;
    }

    private String getRequestBlockName() {
        return getModel().getRequestBlock();
    }

    /**
     * Returns a new empty object when the block is absent, so the first field that writes to a
     * block creates it.
     */
    private JsonObject getRequestBlockAsJsonObject(JsonObject jsonValue, String request_block) {
        JsonObject requestBlock = new JsonObject();
        if (jsonValue.has(request_block)) {
            requestBlock = jsonValue.getAsJsonObject(request_block);
        }
        return requestBlock;
    }

    public void setChildFieldValues(JsonObject fieldValues) {
        // The base type has no child fields; only subclasses that have them support this.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Uses getValue, so the text follows any subclass override of it.
        return getClass().getSimpleName() + "(" + getValue() + ")";
    }

}
