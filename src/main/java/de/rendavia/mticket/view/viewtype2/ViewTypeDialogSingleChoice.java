/*
 * Lets the user pick one entry from a list of choices in an alert dialog and keeps that pick as
 * the field's value. Choices are loaded lazily through initChoices, which subclasses can override.
 * The dialog lists the choices' display values, so a clicked index maps straight back into
 * getChoices. A choice that carries a second field opens a further dialog, and its validated text
 * is stored on the choice before the choice is selected. Values move in and out as key strings,
 * optionally joined to that second-field text with a pipe, and selecting a key also tells a
 * registered listener about a semester type derived from it.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.viewtype2.content.Choice;
import de.rentero.mobile.android.mvv.R;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ViewType implementation showing a single choice dialog.
 */
public class ViewTypeDialogSingleChoice extends ViewTypeAlertDialog {

    public static final String DEFAULT = "default";

    public static final String TAG = ViewTypeDialogSingleChoice.class.getSimpleName();
    /**
     * Separates a choice key from its second-field text in value strings, as in "7|abc".
     */
    private static final String DELIMETER = "|";
    /**
     * Receives a semester type whenever a selected key maps to one; it may stay null, in which
     * case nothing is sent.
     */
    protected OnUniversityChangedListener mOnUniversityChangedListener;
    /**
     * Filled on the first call to getChoices and reused after that until setChoices replaces it.
     */
    private List<Choice> mChoices;
    /**
     * The current pick, read by getValue, the JSON output, the summary and ChoosenValidator; a
     * value whose key matches no choice leaves it null.
     */
    private Choice mSelectedChoice;
    /**
     * These three fields point into the most recent second-field dialog and are replaced each time
     * showField2Dialog runs; the positive listener reads the input and error views through them.
     */
    private TextView mField2Input;
    private TextView mField2Error;
    private ViewGroup mField2RootView;

    /**
     * Default constructor
     *
     * @param fieldView
     * @param type
     */
    public ViewTypeDialogSingleChoice(LayoutFieldView fieldView, FieldType type) {
        super(fieldView, type);
        // Runs inside the constructor, so the validator list must already be set up by the
        // superclass constructor.
        addChoosenValidator();
    }

    private void addChoosenValidator() {
        int validatorIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);
        if (validatorIndex < 0) {
            // RequiredValidator is not in validator list - no need to replace (ignore)
            return;
        }

        // remove required validator used in dialog field
        getValidators().remove(validatorIndex);
        // add required validator with reference to choice field
        String errorMessage = getContext().getString(R.string.field_required);
        getValidators().addValidator(new ChoosenValidator(errorMessage, this));
    }

    public void setOnUniversityChangedListener(OnUniversityChangedListener l) {
        mOnUniversityChangedListener = l;
    }

    /**
     * Builds the list once through initChoices and returns that same list afterwards; a null
     * result from initChoices would be built again on the next call.
     */
    public List<Choice> getChoices() {
        if (mChoices == null) {
            mChoices = initChoices();
        }
        return mChoices;
    }

    protected List<Choice> initChoices() {
        return getFieldType().getSingleChoices();
    }

    protected void setChoices(List<Choice> choices) {
        this.mChoices = choices;
    }

    public void setSelectedChoice(Choice choice) {
        mSelectedChoice = choice;
    }

    public Choice getSelectedChoice() {
        return mSelectedChoice;
    }

    @Override
    public void onUpdateValueInView(ViewTypeViewHolder stub, String value, int state) {
        // While a choice is selected, value and raw-value updates show the choice's display value
        // instead of the given key, so key "3" with display value "three" appears as "three";
        // other states pass the given value through unchanged.
        super.onUpdateValueInView(stub, getSelectedChoice() != null
                && ((state & STATE_VALUE) != 0 || (state & STATE_RAW_VALUE) != 0)
                ? getSelectedChoice().getValue() : value, state);
    }

    @Override
    protected void setDefaultValueInModel(String value) {
        // A default such as "7|abc" selects choice "7" and restores "abc" as its second-field text
        // before the base class stores the full default string.
        KeyField2Value key2 = splitField2Value(value);
        Choice choice = getChoiceByKey(key2.getKey());
        if (choice != null) {
            choice.setSelectedFieldValue(key2.getField2Value());
            setValue(choice);
        }
        super.setDefaultValueInModel(value);
    }

    @Override
    protected void setDefaultValueInView(String value) {
        KeyField2Value key2 = splitField2Value(value);
        Choice choice = getChoiceByKey(key2.getKey());
        // The view shows the matching choice's display value; an unknown key falls back to the raw
        // default string.
        super.setDefaultValueInView(choice != null ? choice.getValue() : value);
    }

    private static KeyField2Value splitField2Value(String value) {
        return new KeyField2Value(value);
    }

    public Choice getChoiceByKey(String key) {
        if (key == null) {
            return null;
        } else if (mSelectedChoice != null && mSelectedChoice.getKey().equals(key)) {
            return mSelectedChoice;
        } else {
            for (Choice c : getChoices()) {
                if (c.getKey().equals(key)) {
                    return c;
                }
            }
            return null;
        }
    }

    public Choice getChoiceByValue(String value) {
        if (value == null) {
            return null;
        } else if (mSelectedChoice != null && mSelectedChoice.getValue().equals(value)) {
            return mSelectedChoice;
        } else {
            for (Choice c : getChoices()) {
                if (c.getValue().equals(value)) {
                    return c;
                }
            }
            return null;
        }
    }

    @Override
    public JsonObject getJsonValue(JsonObject requestBlock, boolean force) {
        // Nothing is added without a selection or while the field is disabled, and an unforced
        // call also leaves out a field with an error; the value sent is the choice's toValueString
        // form.
        if (enabled && getSelectedChoice() != null && (force || (!force && !hasError()))) {
            return addPropertyToRequestBlock(requestBlock, getSelectedChoice().toValueString());
        }
        return requestBlock;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogCat.v(TAG, "onClick");
        switch (which) {
            // Neutral is the cancel button added in createDialog and leaves the selection as it
            // is.
            case DialogInterface.BUTTON_NEUTRAL:
                LogCat.v(TAG, "onClick  - case: neutral");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                LogCat.v(TAG, "onClick  - case: negative");
                // Negative is the delete button added in createDialog and clears the selection.
                setValue((Choice) null);
                dialog.dismiss();
                break;
            default:
                LogCat.v(TAG, "onClick  - case: default");
                // Any other value is the index of a clicked list item, in the order createDialog
                // built the items from getChoices.
                if (which < getChoices().size()) {

                    resetError();

                    final Choice choice = getChoices().get(which);
                    // A choice with a second field is only selected once its own dialog is
                    // confirmed; any other choice is applied at once, and picking the current
                    // choice again changes nothing.
                    if (choice != null && choice.hasField()) {
                        //Show Dialog for field 2
                        showField2Dialog(choice);
                    } else if (choice != mSelectedChoice) {
                        setValue(choice);
                    }
                }

                break;
        }
    }

    /**
     * Creates and shows a dialog to prompt the user for the field value.
     *
     * @param choice The selected choice
     */
    protected void showField2Dialog(final Choice choice) {
        //Create Dialog for field 2
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Title, hint and input come from the choice's field definition, and the input is
        // prefilled with text entered earlier for this choice.
        builder.setTitle(choice.getField().getLabel());

        mField2RootView = (LinearLayout)getInflater().inflate(R.layout.field2_dialog,
                getFieldView(), false);

        // set field hint text
        if (choice.getField().getHint() != null) {
            TextView hint = (TextView) mField2RootView.findViewById(R.id.field2_hint);
            hint.setText(choice.getField().getHint());
            hint.setVisibility(View.VISIBLE);
        }
        mField2Input = (TextView) mField2RootView.findViewById(R.id.field2_input);
        mField2Input.setText(choice.getSelectedFieldValue());
        mField2Error = (TextView) mField2RootView.findViewById(R.id.field2_error);
        builder.setView(mField2RootView);

        // Add action buttons
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Validate inserted value
                String text = mField2Input.getText().toString();
                // A length of zero means no limit; with length 5, for example, "abcdef" fails here
                // and nothing is stored.
                if (choice.getField().getLength() != 0 && text.length() > choice.getField().getLength()) {
                    // Value too long
                    mField2Error.setText("Wert zu lang");
                } else if (choice.getField().getPattern() != null && !choice.getField().getPattern().equals("")) {
                    // The field's pattern is converted by RegexFormatter and must match the whole
                    // text, because matches() is used rather than find().
                    Pattern pattern = RegexFormatter.createPatternFromPHP(choice.getField().getPattern());
                    if (!pattern.matcher(text).matches()) {
                        //Value doesn't match REGEX
                        mField2Error.setText("'" + text + "' stimmt nicht mit dem Muster '" + pattern.toString()
                                + "' überein! :(");
                        return;
                    }
                    // Only text that passes is stored on the choice, the choice selected and the
                    // dialog closed.
                    choice.setSelectedFieldValue(text);
                    setValue(choice);
                    dialog.dismiss();
                } else {
                    choice.setSelectedFieldValue(text);
                    setValue(choice);
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.dialog_set, positiveListener);
        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton(R.string.dialog_cancel, negativeListener);

        final AlertDialog dialog = builder.create();
        dialog.show();

        //grab the button and change the listener to use DialogOnClickDelegate
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button exists only after show(), which is why the swap happens here. Setting a View
        // listener on the button replaces AlertDialog's own button handler, which would otherwise
        // dismiss the dialog after any click. The delegate is built from this dialog,
        // positiveListener and the positive button id.
        ViewTypeDialog.DialogOnClickDelegate clickListener = new ViewTypeDialog.DialogOnClickDelegate(dialog, positiveListener, DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(clickListener);

    }

    @Override
    public AlertDialog createDialog(AlertDialog.Builder builder) {
        // Delete and cancel are offered only for fields that are not required, so a required field
        // cannot be cleared from this dialog.
        if (!getFieldView().isRequired()) {
            builder.setNegativeButton(getResources().getString(R.string.dialog_delete), this);
            builder.setNeutralButton(getResources().getString(R.string.dialog_cancel), this);
        }

        final List<Choice> choices = getChoices();
        final int choiceSize = choices.size();
        final String[] items = new String[choiceSize];
        for (int i = 0; i < choiceSize; ++i) {
            // Items are the display values in choice order, which keeps the clicked index valid as
            // a position in getChoices in onClick.
            items[i] = choices.get(i).getValue();
        }
        builder.setItems(items, this);
        return builder.create();
    }

    public void setValue(Choice choice) {
        setSelectedChoice(choice);
        if (choice == null) {
            // Clearing passes null with false to the base setter and skips the listener, since
            // there is no key to look up.
            super.setValue(null, false);
        } else {
            super.setValue(choice.getKey());
            // Runs after the selection is stored, because the listener dispatch reads the key from
            // mSelectedChoice.
            dispatchUniversityListener();
        }
    }

    private void dispatchUniversityListener() {
        // Only FieldTypeDefault can map a key to a semester type; a null result or a missing
        // listener means nothing is sent.
        if (getFieldType() instanceof FieldTypeDefault) {
            String semesterType = ((FieldTypeDefault)getFieldType())
                    .getSemesterTypeForUniIfPossible(mSelectedChoice.getKey());
            if (semesterType != null && mOnUniversityChangedListener != null) {
                mOnUniversityChangedListener.onSemesterTypeChanged(semesterType);
            }
        }
    }

    @Override
    public void setValue(String value) {
        // For example, "7|abc" selects choice "7", sets its second-field text to "abc" and stores
        // only "7" below. "8" with no such choice is stored raw, while getValue still returns
        // null.
        setChoiceByKeyString(value);
        if (getSelectedChoice() != null) {
            super.setValue(getSelectedChoice().getKey());
            dispatchUniversityListener();
        } else {
            // not found; set raw value
            super.setValue(value);
        }
    }

    private void setChoiceByKeyString(String value) {
        // Null clears the selection, and so does an unknown key, which setValue then keeps raw.
        if (value == null) {
            // A null value goes through setValue(Choice), which already calls the base setter with
            // null before setValue(String) calls it again.
            setValue((Choice) null);
        } else {
            KeyField2Value key2 = new KeyField2Value(value);
            Choice choice = getChoiceByKey(key2.getKey());
            if (choice != null) {
                choice.setSelectedFieldValue(key2.getField2Value());
            }
            setSelectedChoice(choice);
        }
    }

    @Override
    public void fillSummary(Map<String, Object> summary) {
        // The summary shows the choice's user-facing text under the model label, and only while
        // hasValidatedValue is true.
        if (hasValidatedValue()) {
            summary.put(getModel().getLabel(), getSelectedChoice().toUserString());
        }
    }

    @Override
    public String getValue() {
        // Returns only the key, without any second-field text.
        return mSelectedChoice != null ? mSelectedChoice.getKey() : null;
    }

    @Override
    public String getDialogOutput() {
        return getValue();
    }

    public interface OnUniversityChangedListener {
        void onSemesterTypeChanged(String semesterType);
    }

    public static class KeyField2Value {
        private final String mKey;
        private final String mVal;

        public KeyField2Value(String keyField2Value) {
            if (keyField2Value == null) {
                mKey = null;
                mVal = null;
            } else if (keyField2Value.contains(DELIMETER)) {
                // The -1 limit keeps an empty trailing part, so "7|" gives key "7" and an empty
                // second value; with more pipes, as in "7|a|b", only the first two parts are used.
                String[] split = keyField2Value.split(Pattern.quote(DELIMETER), -1);
                mKey = split[0];
                mVal = split[1];
            } else {
                mKey = keyField2Value;
                mVal = null;
            }
        }

        public String getKey() {
            return mKey;
        }

        public String getField2Value() {
            return mVal;
        }
    }

    public static class ChoosenValidator extends RequiredValidator {
        private final ViewTypeDialogSingleChoice mType;

        public ChoosenValidator(String errorMessage, ViewTypeDialogSingleChoice viewType) {
            super(errorMessage);
            this.mType = viewType;
        }

        @Override
        public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
            // Passes only when the base required check passes and a choice is selected.
            return super.onValidate(type, blocks) && mType.mSelectedChoice != null;
        }
    }
}
