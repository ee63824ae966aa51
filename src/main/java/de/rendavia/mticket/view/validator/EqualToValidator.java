/*
 * Checks that the value of the validated field equals the value of another field in the same
 * layout block, which is looked up by name. Both values are read through getValue with the same
 * blocks list.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Check, if two BaseLayoutFields contain the same value
 */
public class EqualToValidator extends ValidatorImpl {

    private final String mEqualFieldName;

    public EqualToValidator(String msg, String equalToFieldName) {
        super(msg);
        mEqualFieldName = equalToFieldName;
    }

    @Override
    public boolean onValidate(ViewType viewType, List<LayoutBlockView> blocks) {
        boolean result;
        // With no blocks list the comparison is skipped and the check passes.
        if (blocks == null) {
            result = true;
        } else {
            BaseLayoutBlock layoutBlock = viewType.getModel().getLayoutBlock();
            BaseLayoutField equalToField = layoutBlock.getFieldByName(mEqualFieldName);
            if (equalToField != null) {
                String value = getValue(viewType, blocks);
                String other = getValue(equalToField.getFieldView().getViewType(), blocks);
                // Two null values count as equal, and a null against a non-null value fails.
                result = value == null ? other == null : value.equals(other);
            } else {
                // A name that does not resolve to a field in the layout block fails validation.
                result = false;
            }
        }

        return result;
    }

}
