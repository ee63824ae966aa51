package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.DefaultFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.ticketkauf.helper.ReflectionHelper;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ViewType for Type:personalization_property
 */
public class ViewTypeCheckBoxPersonalization extends ViewTypeDialogCheckbox implements LayoutBlockView.OnViewCreatedListener, CompoundButton.OnCheckedChangeListener {

    public static final String KEY_PERSONALIZATION = "personalization";
    public static final String TYPE_PERSONALIZATION = "personalization_property";

    protected ArrayList<LayoutFieldView> mPersonalizationViews;

    //todo: emulate field_handler
    protected DefaultFieldHandler mPersoFieldHandler;
    /**
     * Separate from ViewType's private field. It keeps the string exactly as passed, including
     * "{}".
     */
    private String mRawValue;

    public ViewTypeCheckBoxPersonalization(LayoutFieldView lfv, FieldType fieldType) {
        super(lfv, fieldType);
        lfv.getBlock().addOnViewCreatedListener(this);
    }

    /**
     * Created on first use, so callers never receive null.
     */
    ArrayList<LayoutFieldView> getPeronalizationViews() {
        if (mPersonalizationViews == null) {
            mPersonalizationViews = new ArrayList<LayoutFieldView>();
        }
        return mPersonalizationViews;
    }

    @Override
    protected ViewType.ViewTypeViewHolder onCreateView(
            LayoutInflater inflater,
            BaseLayoutField baseLayoutField
    ) {
        // The superclass holder must be a CheckboxViewHolder, otherwise this cast fails.
        ViewTypeCheckbox.CheckboxViewHolder holder = (ViewTypeCheckbox.CheckboxViewHolder) super.onCreateView(inflater, baseLayoutField);

        CheckBox cb = holder.getCheckBox();

        // The user cannot toggle the box directly. Its listener is detached while it is forced to
        // checked, so the initial state does not hide fields or trigger a price refresh.
        cb.setClickable(false);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(true);
        cb.setOnCheckedChangeListener(this);
        return holder;
    }

    @Override
    public void onViewClick(ViewType.ViewTypeViewHolder v) {
        LogCat.v("ViewTypeCheckBoxPersonalization", "onViewClick() called");
        super.onViewClick(v);
    }

    /**
     * Sets the visibility of all child Views of this View. If the isChecked argument
     * is true, the child View visibility is hidden. If isChecked is false, the visibility
     * will be visible.
     * The personalization fields found on the first call are stored internally to be able
     * to change their visibility again on later calls.
     *
     * @param isChecked Visibility for all child views and their childs.
     */
    protected void setChildVisibility(boolean isChecked) {
        setChildVisibility(isChecked, getFieldView().getBlock());
    }

    protected void setChildVisibility(boolean checked, LayoutBlockView lbv) {

        // Checked hides the personalization fields and unchecked shows them.
        int visibility = checked ? View.GONE : View.VISIBLE;

        int childCount = lbv.getChildCount();


        // The first call that finds fields collects the block's direct children with
        // FieldTypeDefault. Later calls reuse that list and ignore lbv. If none are found, the
        // block is scanned again next time.
        if (getPeronalizationViews().size() > 0) {
            for (LayoutFieldView lfv : getPeronalizationViews()) {
                lfv.setVisibility(visibility);
                lfv.resetError();
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                View v = lbv.getChildAt(i);
                if (v instanceof LayoutFieldView) {
                    LayoutFieldView lfv = (LayoutFieldView) v;
                    if (lfv.getFieldType() instanceof FieldTypeDefault) {
                        lfv.setVisibility(visibility);
                        lfv.resetError();
                        getPeronalizationViews().add(lfv);
                    }
                }
            }
            //todo: put defaultFieldHandler at correct position
            mPersoFieldHandler = new DefaultFieldHandler(getContext(), null, getPeronalizationViews(), "personalization");
        }
    }

    // get's called when the layout block view (which represents the complete form) was
    // created, so its children are drawn and unchecked->hide other views
    @Override
    public void onViewCreated(LayoutBlockView parent) {
        setChildVisibility(isChecked(), parent);
    }

    @Override
    public JsonObject getJsonValue(JsonObject json, boolean ignoreLocalErrors) {
        // The checkbox value is added first. When unchecked, each top-level key of the
        // personalization JSON is copied in and replaces any existing key with the same name.
        super.getJsonValue(json, ignoreLocalErrors);

        if (!isChecked()) {
            // TODO check if perso is valid?
            JsonObject jsonPerso = new JsonObject();
            // Requires onViewCreated to have run, because the handler is created there.
            jsonPerso = mPersoFieldHandler.getFieldValuesAsJson(jsonPerso, ignoreLocalErrors);
            Set<Map.Entry<String, JsonElement>> set = jsonPerso.entrySet();
            Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JsonElement> next = iterator.next();
                json.add(next.getKey(), next.getValue());
            }
        }

        return json;
    }

    /**
     * The value must not be null. "true" and "false" pass through unchanged, "{}" means checked,
     * and any other string means unchecked.
     */
    @Override
    public void setValue(String value) {
        mRawValue = value;

        // check if value is not true or false
        if (!value.equals("true") && !value.equals("false")) {
            // if value equals {}, set checked value to true
            if (value.equals("{}")) {
                super.setValue("true");
                setChildVisibility(true);
            } else { // otherwise set value to false (default)
                //todo: send to server
                super.setValue("false");
                setChildVisibility(false);
            }
        } else {
            //if value equals true or false do the same like in ViewTypeCheckBox#setValue
            super.setValue(value);
            setChildVisibility(Boolean.parseBoolean(value));
        }
    }

    @Override
    public String getValue() {
        // Returns the raw string given to setValue, not the checkbox's validated value.
        return mRawValue;
    }

    public void setPersonalizationViews(JsonObject personalization) {
        LogCat.d(TAG, "PersonalizationViews are set BY: " + ReflectionHelper.getCallingMethodName() + " : " + ReflectionHelper.getCallingClassName());
        // Values given before the handler exists are ignored.
        if (mPersoFieldHandler != null) {
            mPersoFieldHandler.fillFields(personalization);
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogCat.v(TAG, "Dialog.onClick triggered with which->" + which);
        switch (which) {

            case DialogInterface.BUTTON_NEGATIVE:
                // The dialog is closed before the contact picker starts. The picker opens only
                // when the context is a RenteroActivity, with request code 102.
                dialog.dismiss();
                // Opens Phone Address book
                // TODO set if permission is set
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                if (getContext() instanceof RenteroActivity) {
                    RenteroActivity ticketActivity = (RenteroActivity) getContext();
                    // TODO, hook CheckBoxPersonalization into Result of ContactActivity
                    ticketActivity.startActivityForResult(contactPickerIntent, RenteroActivity.CONTACT_PICKER_REQUESTCODE);
                }
                break;
        }
        super.onClick(dialog, which);
    }

    @Override
    public AlertDialog createDialog(AlertDialog.Builder dialogBuilder) {
        String chooseContact = getContext().getResources().getString(R.string.contact_chooser_address_book);
        String insertManually = getContext().getResources().getString(R.string.contact_chosser_insert_manually);

        // Removes the label title set by ViewTypeAlertDialog.createDialog and shows a message
        // instead.
        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(getContext().getResources().getString(R.string.contact_chooser_title));

        dialogBuilder.setPositiveButton(insertManually, this);
        dialogBuilder.setNegativeButton(chooseContact, this);

        return dialogBuilder.create();
    }

    /**
     * This method checks if the dialog should be shown, only if checkbox is checked.
     *
     * @return true if checked
     */
    @Override
    public boolean shouldShowDialog() {
        return isChecked();
    }

    @Override
    public boolean validateChilds(boolean showLocalErrors) {
        // Valid when checked (fields hidden), when no handler exists yet, or when the handler
        // reports no local errors.
        return isChecked() || mPersoFieldHandler == null || !mPersoFieldHandler.hasLocalErrors(showLocalErrors);
    }

    @Override
    public void setError(String error) {
        try {
            // Expects JSON object text that maps to ValidationError. Parse failures are logged and
            // dropped, and this field's own error is never set.
            JsonObject obj = new JsonParser().parse(error).getAsJsonObject();
            ValidationError validationError = new Gson().fromJson(obj, ValidationError.class);

            List<ValidationError> errors = new ArrayList<>();
            errors.add(validationError);

            if (mPersoFieldHandler != null) {
                mPersoFieldHandler.setErrors(errors);
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "Exception while set Error: ", e);
        }
    }

    /**
     * Sets the child field values for this personalization view.
     * Make sure, that the {@link #onViewCreated(LayoutBlockView)} method is already called
     *
     * @param fieldValues Values that should be displayed in the views
     */
    @Override
    public void setChildFieldValues(JsonObject fieldValues) {
        // Requires onViewCreated to have run, because mPersoFieldHandler is null until then.
        mPersoFieldHandler.fillFields(fieldValues);
    }

    @Override
    public void fillSummary(Map<String, Object> map) {
        // if checkbox is unchecked, fill summary with perso data
        if (!isChecked() && mPersoFieldHandler != null) {
            SummaryResult summ = mPersoFieldHandler.getSummaryOfFieldsAsJSON();
            if (summ.getValues() != null) {
                map.putAll(summ.getValues());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle updates the fields' visibility and then requests a price refresh.
        setChildVisibility(isChecked);
        getFieldView().triggerRefreshPriceListener();
    }
}
