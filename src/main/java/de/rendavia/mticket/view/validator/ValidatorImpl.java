package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.model.product.ViewTypeInterface;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Abstract Validator Implementation
 */
public abstract class ValidatorImpl implements Validator {

    private boolean mHasError = false;
    /**
     * Returned unchanged by getErrorMessage(), whether or not validation failed.
     */
    protected String mMessage;

    public ValidatorImpl(String msg) {
        mMessage = msg;
    }

    @Override
    public boolean isValid( ViewType viewType, List<LayoutBlockView> blocks) {
        // Each call starts from a cleared flag, so hasError() reflects only this call.
        reset();
        if ( !onValidate(viewType, blocks) ) {
            setHasError();
            return false;
        }
        return true;
    }

    @Override
    public String getErrorMessage() {
        return mMessage;
    }

    /**
     * Return true for valid input. isValid sets the error flag from this result.
     */
    public abstract boolean onValidate( ViewType viewType, List<LayoutBlockView> blocks);

    /**
     * Returns the value of a LayoutField wit the following fallback logic:
     *  <ol>
     *      <li>blocks == null, return value from getValueToValidate()</li>
     *      <li>blocks.size() == 0, return value from getValueToValidate()</li>
     *      <li>in other cases, return the value from getValue()</li>
     *  </ol>
     *
     *  @param blocks : the Activity's blocks to validate against
     */
    public String getValue(ViewType viewType, List<LayoutBlockView> blocks) {
        // The contents of blocks are never inspected. Only whether the list is null or empty
        // decides which value is read.
        if (blocks == null || blocks.size() == 0) {
            return viewType.getValueToValidate();
        } else {
            return viewType.getValue();
        }
    }

    /**
     * Returns the value of a LayoutField wit the following fallback logic:
     *  <ol>
     *      <li>blocks == null, return value from getValueToValidate()</li>
     *      <li>blocks.size() == 0, return value from getValueToValidate()</li>
     *      <li>in other cases, return the value from getValue()</li>
     *  </ol>
     *
     *  @param blocks : the Activity's blocks to validate against
     */
    public String getValue(ViewTypeInterface viewType, List<LayoutBlockView> blocks) {
        if (blocks == null || blocks.size() == 0) {
            return viewType.getValueToValidate();
        } else {
            return viewType.getValue();
        }
    }

    public boolean hasError() {
        return mHasError;
    }

    /**
     * The flag stays set until reset() or the next isValid call.
     */
    public void setHasError() {
        mHasError = true;
    }

    public void reset() {
        mHasError = false;
    }

}
