package de.rendavia.mticket.helper;

import de.rendavia.ticketkauf.productprice.ValidationError;

/**
 * Interface for the callback when an unhandled {@link ValidationError} was thrown without any handling
 */
public interface UnhandledValidationErrorCallback {
	
    /**
     * Void callback method when an unhandled {@link ValidationError} occurs
     * @param ve is the readable {@link ValidationError} for the frontend
     */
    public void onUnhandledValidationError(ValidationError ve);
	
}
