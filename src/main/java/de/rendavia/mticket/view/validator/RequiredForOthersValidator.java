/*
 * Requires the validated field to be non-empty whenever the "personalization_switch" field of the
 * same layout block is not checked. The switch is read through its own view type and parsed as a
 * boolean, while the validated field is read via getValue.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.ViewTypeInterface;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Validates, that if a person should not be personalized, a name must be specified.
 * (Only used if the LayoutBlock contains personalization_switch BaseLayoutField)
 */
public class RequiredForOthersValidator extends ValidatorImpl {

    private static final String PERSONALIZATION_CHECKBOX_NAME = "personalization_switch";
    public static final String TAG = RequiredForOthersValidator.class.getSimpleName();

    public RequiredForOthersValidator(String msg) {
        super(msg);
    }

    @Override
    public boolean onValidate(ViewType viewType, List<LayoutBlockView> blocks) {
        boolean result = true;

        // A null blocks list skips the check and passes.
        if (blocks != null) {
            String myVal = getValue(viewType, blocks);

            BaseLayoutField field = findPersonalizationField(viewType);
            if (field != null) {
                ViewTypeInterface viewTypeInterface = field.getFieldView().getViewType();
                // Boolean.valueOf is true only for "true", ignoring case, so a null or any other
                // value counts as unchecked.
                boolean isChecked = Boolean.valueOf(viewTypeInterface.getValue());
                // Any non-empty string, even one of only whitespace, satisfies the requirement.
                if (!isChecked && (myVal == null || myVal.length() <= 0)) {
                    result = false;
                }
            } else {
                // Without a switch field the validator only logs a warning and passes.
                LogCat.w(TAG, "could not find field " + PERSONALIZATION_CHECKBOX_NAME);
            }
        }
        return result;
    }

    BaseLayoutField findPersonalizationField(ViewType viewType) {
        return viewType.getModel().getLayoutBlock().getFieldByName(PERSONALIZATION_CHECKBOX_NAME);
    }

}
