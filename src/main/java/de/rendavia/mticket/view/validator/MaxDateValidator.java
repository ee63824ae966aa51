/*
 * Passes when the parsed input date is at or before the configured maximum, compared in
 * milliseconds, so an equal instant passes.
 */
package de.rendavia.mticket.view.validator;

import java.util.Date;

public class MaxDateValidator extends DateValidator {

    public MaxDateValidator(String msg, Date maxDate) {
        super(msg, maxDate);
    }

    @Override
    protected boolean validateInputDate(Date inputDate, Date validationDate) {
        return validationDate.getTime() >= inputDate.getTime();
    }
}
