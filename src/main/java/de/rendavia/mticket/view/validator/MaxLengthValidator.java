/*
 * Passes when the field value has at most the configured number of characters.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Validator to make sure a String has a maximum length.
 */
public class MaxLengthValidator extends ValidatorImpl {

    private final int mMaxLength;

    public MaxLengthValidator(String msg, int maxLenght) {
        super(msg);
        mMaxLength = maxLenght;
    }

    @Override
    public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
        String value = getValue(type, blocks);
        // A null value passes; with a maximum of 5, "abcde" passes and "abcdef" fails.
        return value == null || value.length() <= mMaxLength;
    }
}
