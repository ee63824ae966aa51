/*
 * Parses the field value as an int and passes only when it is at most the configured maximum.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

public class MaxValueValidator extends ValidatorImpl{

    private final int mMaxValue;

    public MaxValueValidator(String msg, int maxValue) {
        super(msg);
        mMaxValue = maxValue;
    }
    @Override
    public boolean onValidate(ViewType viewType, List<LayoutBlockView> blocks) {
        boolean result = false;
        try {
            // A null, empty, space-padded or non-numeric value makes Integer.valueOf throw
            // NumberFormatException, which leaves result false.
            int val = Integer.valueOf(getValue(viewType, blocks));
            if (val <= mMaxValue) {
                result = true;
            }
        } catch (NumberFormatException e) {}
        return result;
    }
}
