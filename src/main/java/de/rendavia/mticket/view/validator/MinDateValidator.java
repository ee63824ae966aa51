/*
 * Passes when the parsed input date is at or after the configured minimum, compared in
 * milliseconds, so an equal instant passes.
 */
package de.rendavia.mticket.view.validator;

import java.util.Date;

public class MinDateValidator extends DateValidator {

    public MinDateValidator(String msg, Date minDate) {
        super(msg, minDate);
    }

    @Override
    protected boolean validateInputDate(Date inputDate, Date validationDate) {
        return validationDate.getTime() <= inputDate.getTime();
    }
}
