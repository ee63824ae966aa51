package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Base class for DateValidators
 */
public abstract class DateValidator extends ValidatorImpl{

    /**
     * Shared by every date validator; this date-only pattern is only tried after APP_DATE_FORMAT
     * fails to parse.
     */
    public static SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat APP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Date mValidationDate;

    public DateValidator(String msg, Date date) {
        super(msg );
        mValidationDate = date;
    }

    public Date getValidationDate() {
        return mValidationDate;
    }

    @Override
    public boolean onValidate(ViewType viewType, List<LayoutBlockView> blocks) {
        // extract the date, which should be validated
        String dateVal = getValue(viewType, blocks);
        // A null or unparseable value leaves inputDate null, and such a value counts as valid.
        Date inputDate = null;
        try { // try to parse it
            inputDate = APP_DATE_FORMAT.parse(dateVal);
        } catch (Exception e) {
            try {
                inputDate = SERVER_DATE_FORMAT.parse(dateVal);
            } catch (Exception e1) {

            }
        }

        // if date was successfully parsed
        return inputDate == null ? true : validateInputDate(inputDate, getValidationDate());
    }

    /**
     * @param inputDate contains the date, which should be validated
     * @param validationDate contains the date, which must be valid
     * @return true, if inputDate is a valid date, false otherwise
     */
    protected abstract boolean validateInputDate(Date inputDate, Date validationDate);

}
