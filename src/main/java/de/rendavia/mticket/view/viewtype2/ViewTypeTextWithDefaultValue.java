package de.rendavia.mticket.view.viewtype2;

import com.google.gson.JsonObject;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

public class ViewTypeTextWithDefaultValue extends ViewTypeText {

	/**
	 * The model's "value", or the text_default_value resource when that key is missing.
	 */
	private String mDefaultValue;

	public ViewTypeTextWithDefaultValue(LayoutFieldView layoutFieldView, FieldType fieldType) {
		super(layoutFieldView, fieldType);
		if (!getModelContent().containsKey("value")) {
			// Fall back to the default text resource when the model has no value
			mDefaultValue = super.getContext().getResources().getString(R.string.text_default_value);
		} else {
			mDefaultValue = getModelContent().get("value").toString();
		}
		addDefaultValidator();
	}

	/**
	 * Removes an existing RequiredValidator and adds a DefaultValidator
	 */
	private void addDefaultValidator() {
		// As with the location field, only a required field gets the DefaultValidator, so an
		// optional one may stay empty or at its default.
		int requiredValidatorIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);
		if (requiredValidatorIndex >= 0) {
			getValidators().remove(requiredValidatorIndex);
			String errorText = super.getContext().getString(R.string.validator_default);
			getValidators().addValidator(new DefaultValidator(errorText, this));
		}
	}

	protected boolean isDefault() {
		// Compares against the value being validated, so a value equal to the default counts as
		// empty.
		return mDefaultValue != null ? mDefaultValue.equals(getValueToValidate()) : false;
	}

	/**
	 * Clears default value when a click on the field occurs
	 */
	@Override
	public void onViewClick(ViewTypeViewHolder v) {
		if (isDefault()) {
			getCreatedDialogView().setText("");
		}
		super.onViewClick(v);
	}

	@Override
	public JsonObject getJsonValue(JsonObject requestBlock, boolean ignoreError) {
        return super.getJsonValue(requestBlock, ignoreError);
	}

	/**
	 * Fails while the current value is the default value
	 */
	public static class DefaultValidator extends RequiredValidator {

		private final ViewTypeTextWithDefaultValue mType;

		public DefaultValidator(String errorText, ViewTypeTextWithDefaultValue viewType) {
			super(errorText);
			mType = viewType;
		}

		@Override
		public boolean onValidate(ViewType viewType, List<LayoutBlockView> layoutBlockViews) {
			// Validates the bound field instead of the one passed in, and fails while that field
			// still holds its default.
			return super.onValidate(mType, layoutBlockViews) && !mType.isDefault();
		}
	}

}
