/*
 * Binds a form field to a single checkbox. The view holder wires the box's check listener and the
 * row's click listener back to this type, and each tick or row tap becomes a "true" or "false"
 * string value. That value reaches the box again through onUpdateValueInView and goes out to the
 * request through getJsonValue. getJsonValue sends it only while the field is enabled and
 * error-free, unless local errors are ignored. The constructor swaps a required validator for a
 * checkbox-specific one that keeps its message, and mCheckboxHolder stays null until onCreateView
 * runs.
 */
package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

public class ViewTypeCheckbox extends ViewType implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set by onCreateView, here or in a subclass. getCheckbox, isChecked and getRootView
     * dereference it and throw if called before the view exists.
     */
    protected CheckboxViewHolder mCheckboxHolder;

    /**
     * An inner, non-static class, so onValidate reads isRequired from the enclosing field rather
     * than from the type passed in.
     */
    class CheckBoxValidator extends RequiredValidator {

        public static final String REQUIRED = "required";

        public CheckBoxValidator(String msg) {
            super(msg);
        }

        @Override
        public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
            // With no blocks, validation passes without reading any value.
            if ((blocks == null)) {
                return true;
            }

            String valueString = getValue(type, blocks);
            // Passes if the field is disabled, as the user can't change it and it sends no value,
            // or if it is either optional or ticked. Any value other than "true" in any case,
            // including null, counts as unticked.
            return !type.isEnabled() || !(ViewTypeCheckbox.this.isRequired() && !Boolean.valueOf(valueString));

        }

    }


    public ViewTypeCheckbox(LayoutFieldView fieldView, FieldType model) {
        super(fieldView, model);
        addCheckboxValidator();
    }

    private void addCheckboxValidator() {
        // A configured required validator is removed and its error text carries over to the
        // checkbox validator. Only when none is found does the validator_checkbox string supply
        // the message.
        int requiredIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);

        String msg;

        if(requiredIndex >= 0){
            msg = getValidators().get(requiredIndex).getErrorMessage();
            getValidators().remove(requiredIndex);
        }else{
            msg = getContext().getString(R.string.validator_checkbox);
        }

        getValidators().addValidator(new CheckBoxValidator(msg));
    }

    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField field) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_checkbox, getFieldView(), false);

        // This type is passed as both the check listener and the row click listener, so ticks
        // reach onCheckedChanged and row taps reach this type's click handling.
        mCheckboxHolder = new CheckboxViewHolder(v, field, this, this);
        return mCheckboxHolder;
    }

    private CheckboxViewHolder getViewHolder() {
        return mCheckboxHolder;
    }

    protected boolean isChecked() {
        return getCheckbox().isChecked();
    }

    private CheckBox getCheckbox() {
        return mCheckboxHolder.getCheckBox();
    }

    private View getRootView() {
        return getViewHolder().getRootView();
    }

    @Override
    public JsonObject getJsonValue(JsonObject json, boolean ignoreLocalErrors) {
        // Example: when enabled and without an error, this adds "true" or "false" from the current
        // box state. When disabled, or with an error and ignoreLocalErrors false, json comes back
        // untouched and the field is omitted.
        if (enabled && (ignoreLocalErrors || !hasError())) {
            return addPropertyToRequestBlock(json, String.valueOf(isChecked()));
        }
        return json;
    }

    @Override
    protected void onViewClick(ViewTypeViewHolder v) {
        // Clears any shown error first, then stores the opposite of the current box state, so a
        // row tap on an unticked box stores "true".
        resetError();
        setValue(String.valueOf(!isChecked()));

    }

    /**
     * Each layout passed in must contain label, checkbox, description and error views with these
     * ids, or the setters below fail on a null view.
     */
    public static class CheckboxViewHolder implements ViewTypeViewHolder {

        private final CheckBox mValueView;
        private final TextView mDescriptionView;
        private final TextView mLabelView;
        private final TextView mErrorView;
        private final ViewGroup mRootView;

        public CheckboxViewHolder(ViewGroup rootLayout, BaseLayoutField field, CompoundButton.OnCheckedChangeListener checkListener, View.OnClickListener rootClickListener) {
            mRootView = rootLayout;
            mLabelView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_label);
            mLabelView.setText(field.getLabel());

            mValueView = (CheckBox) mRootView.findViewById(R.id.rentero_layout_field_checkbox);
            mValueView.setOnCheckedChangeListener(checkListener);

            mDescriptionView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_description);
            mErrorView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_error);

            mRootView.setOnClickListener(rootClickListener);
        }


        @Override
        public final ViewGroup getRootView() {
            return mRootView;
        }

        @Override
        public void setErrorText(CharSequence text) {
            mErrorView.setText(text);
        }

        @Override
        public void setErrorTextColor(int color) {
            mErrorView.setTextColor(color);

        }

        @Override
        public void setErrorVisibility(int visibility) {
            mErrorView.setVisibility(visibility);
        }

        @Override
        public void setLabelText(CharSequence text) {
            mLabelView.setText(text);
        }

        @Override
        public void setLabelTextColor(int color) {
            mLabelView.setTextColor(color);
        }

        @Override
        public void setLabelVisibility(int visibility) {
            mLabelView.setVisibility(visibility);
        }

        @Override
        public void setValueText(CharSequence text) {
            // Here the value view is the checkbox itself, so value text and colour apply to the
            // box's own caption.
            mValueView.setText(text);
        }

        @Override
        public void setValueTextColor(int color) {
            mValueView.setTextColor(color);
        }

        @Override
        public void setValueVisibility(int visibility) {
            mValueView.setVisibility(visibility);
        }

        /**
         * A checkbox has no text input, so the input type is ignored.
         */
        @Override
        public void setValueTextInputType(int textInputType) {
            //Do nothing
        }

        @Override
        public void setDescriptionText(CharSequence text) {
            mDescriptionView.setText(text);
        }

        @Override
        public void setDescriptionColor(int color) {
            mDescriptionView.setTextColor(color);
        }

        @Override
        public void setDescriptionVisibility(int visibility) {
            mDescriptionView.setVisibility(visibility);
        }

        CheckBox getCheckBox() {
            return mValueView;
        }

        public View getLabelView() {
            return mLabelView;
        }

    }

    @Override
    public void setError(String errorMsg) {
        // Shows the message under the field before the base class records the error.
        ViewTypeCheckbox.CheckboxViewHolder viewHolder = getViewHolder();
        viewHolder.setErrorVisibility(View.VISIBLE);
        viewHolder.setErrorText(errorMsg);
        super.setError(errorMsg);


    }

    /**
     * Only the error's visibility changes; the old error text stays in the view until the next
     * setError replaces it.
     */
    @Override
    public void resetError() {
        // Hides the error and restores the label color from the theme attribute rentero_text.
        // Unlike setError, this does not call the base class.
        getViewHolder().setErrorVisibility(View.GONE);
        mCheckboxHolder.setLabelTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text));

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Runs for user ticks and also for setChecked calls that change the state, such as those
        // in onUpdateValueInView. The price listener is told before the new value is stored.
        getFieldView().triggerRefreshPriceListener();
        setValue(String.valueOf(b));
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        // Before onCreateView there is no holder, so only the base state changes and no widget is
        // touched.
        if (getViewHolder() != null) {
            getCheckbox().setEnabled(enabled);
            getRootView().setEnabled(enabled);
        }
    }

    @Override
    public void onUpdateValueInView(ViewTypeViewHolder viewHolder, String value, int updateMode) {
        // Only value updates with a non-empty value change the box; null or "" leave its state as
        // is. Boolean.valueOf ignores case, so "TRUE" ticks the box while "yes" or "1" untick it.
        if (((updateMode & STATE_VALUE) > 0) && value != null && !"".equals(value)) {
            if (Boolean.valueOf(value)) {
                getCheckbox().setChecked(true);
            } else {
                getCheckbox().setChecked(false);
            }
        }
    }

}
