/*
 * Turns a text field into a location picker when the model content holds an "autocomplete_url"
 * key. In that case the input dialog is a LocationAutoCompleteEditText bound to that URL, and this
 * class receives its entry and response callbacks. A choice is held in mLocationTemp until a valid
 * suggestion is inserted or the positive button is pressed. It is then committed to mLocation and
 * shown by its complete name. The request carries the whole location serialized with Gson rather
 * than the typed text. A required field has its RequiredValidator swapped for LocationValidator,
 * which also fails while no location is committed.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.edittext.LimitedEntryEditText;
import de.rendavia.mticket.view.edittext.autocomplete.location.LocationAutoCompleteEditText;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

/**
 * Displays a field which validates the input against a given url to retrieve the according
 * {@link de.rendavia.mticket.model.location.BaseLocation} object.
 * If a {@link de.rendavia.mticket.model.location.BaseLocation} object could be retrieved through the {@link LocationAutoCompleteEditText} its
 * field will be send in the request
 */
public class ViewTypeLocationAutoComplete extends ViewTypeText implements LimitedEntryEditText.OnEntryInsertedListener, LocationAutoCompleteEditText.OnInvalidResponseListener, LocationAutoCompleteEditText.OnEmptyResponseListener {

    /**
     * Key looked up in the model content; its presence alone switches autocomplete on, and its
     * value is cast to String and used as the lookup URL.
     */
    public static final String AUTOCOMPLETE_URL = "autocomplete_url";

    public static final String TAG = ViewTypeLocationAutoComplete.class.getSimpleName();

    protected String mAutoCompleteUrl;
    /**
     * Committed location, read by getJsonValue and by LocationValidator through getLocation.
     */
    protected BaseLocation mLocation;

    /**
     * Pending choice from the dialog: committed on the positive button or a valid entry, cleared
     * on an invalid entry, and shown by getDialogOutput.
     */
    private BaseLocation mLocationTemp;

    public ViewTypeLocationAutoComplete(LayoutFieldView layoutFieldView, FieldType fieldType) {
        super(layoutFieldView, fieldType);
        addLocationValidator();
    }

    /**
     * Replaces an existing RequiredValidator with a LocationValidator
     */
    private void addLocationValidator() {
        // A negative index means no RequiredValidator, so an optional field keeps its validators
        // and may stay without a location.
        int requiredValidatorIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);
        if (requiredValidatorIndex >= 0) {
            getValidators().remove(requiredValidatorIndex);
            String msg = getContext().getString(R.string.validator_location);
            // LocationValidator still runs the required check of its parent and adds the check for
            // a committed location.
            getValidators().addValidator(new LocationValidator(msg, this));
        }
    }

    private boolean hasAutoComplete() {
        return getModel().getContent().containsKey(AUTOCOMPLETE_URL);
    }

    private String getAutoCompleteUrl() {
        if (hasAutoComplete()) {
            return (String) getModel().getContent().get(AUTOCOMPLETE_URL);
        }
        // Returns an empty string when the key is absent; createDialogView only asks for the URL
        // after hasAutoComplete is true.
        return "";
    }

    @Override
    protected void setPositiveButton(AlertDialog.Builder builder) {
        // With autocomplete the parent never adds its positive button; a valid entry commits
        // through onValidEntryInserted instead.
        if (!hasAutoComplete()) {
            super.setPositiveButton(builder);
        }
    }

    public BaseLocation getLocation() {
        return mLocation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Autocompletion is stopped on every button press, before the switch decides what the
        // button does.
        if (getCreatedDialogView() instanceof LocationAutoCompleteEditText) {
            ((LocationAutoCompleteEditText) getCreatedDialogView()).stopAutoCompletion();
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Commits the pending choice; a null mLocationTemp sets mLocation to null and the
                // shown name to null.
                setValue(mLocationTemp);
                dialog.dismiss();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dialog.dismiss();
                // Cancel empties the typed text, then runs into the default case so the parent
                // handler also sees the click.
                getCreatedDialogView().setText("");
                // No break on purpose
            default:
                super.onClick(dialog, which);
                break;
        }
    }

    @Override
    public boolean shouldSetDefaultValueInModel() {
        return super.shouldSetDefaultValueInModel();
    }

    @Override
    public BaseEditText createDialogView(LayoutInflater inflater) {
        BaseEditText eti;
        if (hasAutoComplete()) {
            // The autocomplete widget reports back to this instance through three listeners: entry
            // inserted, invalid response and empty response.
            LocationAutoCompleteEditText temp = new LocationAutoCompleteEditText(getContext(), inflater, getAutoCompleteUrl());
            eti = temp;
            temp.setOnEntryInsertedListener(this);
            temp.setOnInvalidResponseListener(this);
            temp.setOnEmptyResponseListener(this);
        } else {
            eti = super.createDialogView(inflater);
        }
        return eti;
    }

    @Override
    public void onViewClick(ViewTypeViewHolder v) {
        super.onViewClick(v);

        if (hasAutoComplete()) {
            // Disable the positive button by default
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // On API level 14 and above the dialog window is resized to fill the screen; copying
            // the current attributes first means only width and height change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(((AlertDialog) getDialog()).getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                ((AlertDialog) getDialog()).getWindow().setAttributes(lp);
            }
        }
    }

    @Override
    public JsonObject getJsonValue(JsonObject requestBlock, boolean ignoreError) {
        // Since && binds tighter than ||, a disabled field, or a field with an error while
        // ignoreError is false, leaves the request block unchanged.
        if (!enabled || ignoreError == false && hasError()) {
            return requestBlock;
        }
        Gson gson = new Gson();
        // Serializes the committed location rather than the dialog text; a null mLocation becomes
        // a JSON null through Gson's toJsonTree.
        return addJsonElementToRequestBlock(requestBlock, gson.toJsonTree(mLocation));
    }

    @Override
    public String getDialogOutput() {
        // Returns the pending choice's complete name, or null while nothing is picked.
        return mLocationTemp != null ? mLocationTemp.getCompleteName() : null;
    }

    @Override
    public void showDialog() {
        // After the parent shows the dialog, text equal to the default value is cleared so the
        // editor starts empty.
        super.showDialog();
        // Clear default value
        if (((TextContainerViewHolder) getCreatedDialogView()).getText().equals(getDefaultValue())) {
            ((TextContainerViewHolder) getCreatedDialogView()).setText(null);
        }
    }

    @Override
    public void setValue(String value) {
        LogCat.v(TAG, "setValue() msg: " + value);
        // Null or the empty JSON object "{}" leaves both location fields untouched.
        if (value == null || value.equals("{}")) {
            return;
        }
        LogCat.v(TAG, "setValue() not null");
        try {
            Gson gson = new Gson();
            // The value must be BaseLocation JSON; any exception is only logged, and fields
            // assigned before the throw keep their new values.
            mLocation = gson.fromJson(value, BaseLocation.class);
            // Keeps the pending choice equal to the committed one, so a later positive click
            // commits the same location again.
            mLocationTemp = mLocation;
            super.setValue(mLocation.getCompleteName());
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "setValue() FAILED", e);
        }
    }

    /**
     * Overload taking a BaseLocation, used by onClick and onValidEntryInserted; it shows the
     * complete name, or null when the location is null.
     */
    private void setValue(BaseLocation location) {
        mLocation = location;
        String name = null;
        if (mLocation != null) {
            name = mLocation.getCompleteName();
        }
        super.setValue(name);
    }

    @Override
    public void onValidEntryInserted(String entryText) {
        LogCat.v(TAG, "onValidEntryInserted");
        // A valid entry takes the widget's location, commits it and closes the dialog at once,
        // with no button press.
        mLocationTemp = ((LocationAutoCompleteEditText) getCreatedDialogView()).getLocation();

        setValue(mLocationTemp);
        getDialog().dismiss();
    }

    @Override
    public void onInvalidEntryInserted(String entryText) {
        // Invalid text drops the pending choice and disables the positive button.
        mLocationTemp = null;
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onInvalidResponse(BaseHttpResponse response) {
        CustomErrorDialog customErrorDialog;
        // With a response the error dialog is built from its HTTP status; without one it shows the
        // generic error string.
        if (response != null) {
            customErrorDialog = new CustomErrorDialog(getContext(), response.getHttpResponseStatus());
        } else {
            customErrorDialog = new CustomErrorDialog(getContext(), R.string.error);
        }
        customErrorDialog.show();
    }

    @Override
    public void onEmptyResponse() {
        // An empty result is only logged; the user gets no message.
        LogCat.v(TAG, "No matching Location found");
    }


    /**
     * Checks if the Location exists aka "is chosen"
     */
    public static class LocationValidator extends RequiredValidator {

        /**
         * The field whose committed location is checked; the viewType argument of onValidate is
         * only passed on to the required check.
         */
        private final ViewTypeLocationAutoComplete mType;

        public LocationValidator(String errorText, ViewTypeLocationAutoComplete viewType) {
            super(errorText);
            mType = viewType;
        }

        @Override
        public boolean onValidate(ViewType viewType, List<LayoutBlockView> layoutBlockViews) {
            LogCat.v(ViewTypeLocationAutoComplete.TAG + "Vaildator", "onValidate ");
            // Passes only when the required check passes and a location is committed, so text
            // without a picked location fails.
            return super.onValidate(viewType, layoutBlockViews) && mType.getLocation() != null;
        }
    }
}
