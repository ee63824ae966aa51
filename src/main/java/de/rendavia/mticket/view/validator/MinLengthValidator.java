/*
 * Passes when the field value has at least the configured number of characters, and whitespace
 * counts toward the length.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Validator to make sure a String has a minimum length
 */
public class MinLengthValidator extends ValidatorImpl{

    private final int mMinLength;

    public MinLengthValidator(String msg, int minLength) {
        super(msg);
        mMinLength = minLength;
    }

    @Override
    public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
        String value = getValue(type, blocks);
        // A null value always fails, even with a minimum of 0.
        return value != null && mMinLength <= value.length();
    }
}
