/*
 * Holds an ordered list of validators and runs them in insertion order, stopping at the first
 * failure and keeping that validator's message. getValidatorErrorMessage returns that message with
 * "%value%" filled in, and hasValidationError reports the contained error flags. reset clears the
 * message and every flag.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of Validators
 */
public class ValidatorList implements Iterable<Validator> {

    /**
     * Validators run in the order they were added; the initial capacity of 3 only sizes the
     * backing array.
     */
    final ArrayList<Validator>  mValidators = new ArrayList<Validator>(3);

    private String mValidatorErrorMessage;

    public void addValidator(final Validator validator) {
        mValidators.add(validator);
    }

    public void addValidator(final Collection<Validator> validators) {
        mValidators.addAll(validators);
    }


    public void setErrorMessage(final String msg) {
        mValidatorErrorMessage = msg;
    }

    public String getValidatorErrorMessage(final ViewType viewType) {
        final String repl ="%value%";
        if (mValidatorErrorMessage != null && mValidatorErrorMessage.contains(repl)) {
            String replaceWith = viewType.getValueToValidate();
            if (replaceWith == null ) replaceWith = "";

            // The substituted text replaces the stored message, so later calls return it without
            // the placeholder; a null value to validate becomes an empty string.
            mValidatorErrorMessage = mValidatorErrorMessage.replace(repl, replaceWith);

        }
        return mValidatorErrorMessage;
    }

    public Iterator<Validator> iterator() {
        return mValidators.iterator();
    }

    /**
     * Validates all Validators in this ValidatorList
     * @return true if everything is correct, false if validation fails.
     */
    public boolean validateInput(ViewType viewType, List<LayoutBlockView> blocks ) {
        // Validators after the first failing one are not called, so their error flags keep
        // whatever state they had before.
        for( Validator v : mValidators ) {
            if ( !v.isValid(viewType, blocks)) {
                setErrorMessage( v.getErrorMessage() );
                return false;
            }
        }

        return true;
    }

    public boolean hasValidationError() {
        for (Validator v : mValidators ) {
            if (v.hasError() ) { return true; }
        }
        return false;
    }

    public void reset() {
        setErrorMessage(null);
        for (Validator v : mValidators ) {
            v.reset();
        }
    }

    public Validator remove(int i) {
        // An index at or past the end returns null instead of throwing.
        return mValidators.size() > i ? mValidators.remove(i) : null;
    }

    public int size() {
        return mValidators.size();
    }


    public <T extends Validator> T getValidatorByClass(Class<T> clazz) {
        for (Validator v : mValidators) {
            // Exact class equality is used, so subclasses do not match; asking for
            // DateValidator.class never returns a MinDateValidator.
            if (v.getClass().equals(clazz)) {
                return (T) v;
            }
        }
        return null;
    }

    public int getValidatorIndexByClass(Class clazz) {
        int i = 0;
        for (Validator v : mValidators) {
            if (v.getClass().equals(clazz)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public Validator get(final int index) {
        return mValidators.get(index);
    }

}
