/*
 * Parses the field value as an int and passes only when it is at least the configured minimum.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Validate an Integer field for the lowest possible value.
 */
public class MinValueValidator extends ValidatorImpl {

    private final int mMinvalue;

    public MinValueValidator(String msg, int minVal) {
        super(msg);
        mMinvalue = minVal;
    }

    @Override
    public boolean onValidate(ViewType viewType, List<LayoutBlockView> blocks) {
        boolean result = false;
        try {
            // Input that cannot be parsed, including null or " 5", throws NumberFormatException
            // and fails; with a minimum of 3, "2" fails and "3" passes.
            int val = Integer.valueOf(getValue(viewType, blocks));
            if (val >= mMinvalue) {
                result = true;
            }
        } catch (NumberFormatException e) {}
        return result;
    }
}
