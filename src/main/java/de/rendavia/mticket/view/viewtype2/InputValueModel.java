package de.rendavia.mticket.view.viewtype2;

/**
 * Holds one field's last validated value and its error message. Setting a validated value clears
 * the error, but setting an error keeps the value.
 */
public class InputValueModel {
    String mError;
    String mValidatedValue;

    /**
     * Get the error message, if present.
     * @return If present, an error message, otherwise {@code null}.
     */
    public String getError() {
        return mError;
    }

    /**
     * Sets an error message.
     * @param error Can be {@code null} to reset an existing error message.
     */
    public void setError(String error) {
        mError = error;
    }

    /**
     * Get the validated value.
     * @return The validated value.
     */
    public String getValidatedValue() {
        return mValidatedValue;
    }

    /**
     * Sets the validated value.
     * Removes an existing error message.
     * @param val A raw value that has been successfully validated.
     */
    public void setValidatedValue(String val) {
        mValidatedValue = val;
        mError = null;
    }

    /**
     * Returns whether a validated value is present or not.
     * @return Whether a validated value is present or not.
     */
    public boolean hasValidValue() {
        // An empty string counts as a value; only null means none.
        return mValidatedValue != null;
    }
}
