/*
 * Lets the user pick a date and time in a ValidationDateSlider dialog and keeps the choice in
 * calendar, beside the string value held by the base class. Strings come in through setValue and
 * are parsed by getCalendarFromString, which tries two server and two user formats, then update
 * calendar and the slider's initial time. A slider pick arrives through onDateSet and is formatted
 * back into server text. Shown values pass through makeDateStringReadable, and getJsonValue sends
 * calendar in the full server format. The slider is created lazily by getDialog, and formatting a
 * value for display can trigger that creation.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.DateFormatter;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.MaxDateValidator;
import de.rendavia.mticket.view.validator.MinDateValidator;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rentero.mobile.android.mvv.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ViewTypeDate extends ViewTypeDialog implements ValidationDateSlider.OnDateSetListener {
    public static final String TAG = ViewTypeDate.class.getSimpleName();

    public static final String KEY_NAME = "name";

    /**
     * Static formatters shared by all instances. The server ones fix an English locale so parsing
     * does not depend on the device; the user ones take the device locale when the class loads.
     */
    public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat SERVER_DATE_FORMAT_SHORT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static final SimpleDateFormat USER_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat USER_DATE_FORMAT_SHORT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    protected String mDateFormatForShowing;
    protected ValidationDateSlider mDateSlider;
    /**
     * Holds the last parsed or picked date. It becomes null when the last parsed value did not
     * parse, and getJsonValue then sends nothing.
     */
    protected Calendar calendar;
    protected String mRawValue;

    /**
     * Passes if a calendar is already held, otherwise only if the current value string parses. A
     * null value makes getCalendarFromString return null, so it fails.
     */
    private static class CalendarValidator extends RequiredValidator {

        private final ViewTypeDate mType;

        public CalendarValidator(String msg, ViewTypeDate viewType) {
            super(msg);
            mType = viewType;
        }

        @Override
        public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
            final boolean calendarValid = mType.calendar != null;
            return calendarValid || ViewTypeDate.getCalendarFromString(getValue(type, blocks)) != null;
        }

    }

    private void addDateValidator() {
        // Any required validator is dropped and its message is not reused; the date message is
        // always used, and the new validator requires a parsable date.
        int requiredIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);

        if(requiredIndex >= 0){
            getValidators().remove(requiredIndex);
        }

        String msg = getContext().getString(R.string.validator_date);
        getValidators().addValidator(new CalendarValidator(msg, this));
    }

    public ViewTypeDate(LayoutFieldView fieldView, FieldType fieldType) {
        this(fieldView, fieldType, true);
    }

    public ViewTypeDate(LayoutFieldView fieldView, FieldType fieldType, boolean enabled) {
        super(fieldView, fieldType, enabled);
        addDateValidator();

    }

    @Override
    public ValidationDateSlider getDialog() {
        LogCat.v(TAG, "getDialog()");
        // Created once and cached here. createDialog itself does not cache, so calling it directly
        // builds a fresh slider.
        if (mDateSlider == null) {
            mDateSlider = (ValidationDateSlider) createDialog();
        }
        return mDateSlider;
    }

    @Override
    public JsonObject getJsonValue(JsonObject json, boolean ignoreLocalErrors) {
        // The date is always sent in the long yyyy-MM-dd HH:mm:ss form, even at midnight, where
        // setValue(Calendar) would store the short form.
        return (enabled && calendar != null && (ignoreLocalErrors || (!ignoreLocalErrors && !hasError())))
               ? addPropertyToRequestBlock(json, SERVER_DATE_FORMAT.format(calendar.getTime())) : json;
    }

    /**
     * Shows the value as a readable date string.
     */
    @Override
    public void onUpdateValueInView(ViewTypeViewHolder viewHolder, String value, int updateMode) {
        super.onUpdateValueInView(viewHolder, value == null ? value : makeDateStringReadable(value), updateMode);
    }

    @SuppressWarnings("SameParameterValue")
    protected String makeDateStringReadable(String value) {
        String result = value;
        try {
            LogCat.v(TAG, "makeDateStringReadable() mDateFormatForShowing: " + mDateFormatForShowing);
            // If parsing fails, parsed is null and getTime throws. The catch then keeps result as
            // the input, so an unparsable value is shown as it came.
            Calendar parsed = getCalendarFromString(value);
            Date v = parsed.getTime();
            // getDateStringFromDialog may build the slider through getDialog on first use to learn
            // its display format.
            result = DateFormatter.getReadableDateTime(getContext(), v, getDateStringFromDialog(), Locale.getDefault(), getFallbackDateFormat());

        } catch (Exception e) {
            LogCat.e(TAG, "makeDateStringReadable() Error: " + e.getMessage());
        }
        LogCat.v(TAG, "makeDateStringReadable() result: " + result);
        return result;
    }

    protected SimpleDateFormat getFallbackDateFormat() {
        return USER_DATE_FORMAT;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }


    @Override
    public Dialog createDialog() {
        LogCat.v(TAG, "createDialog()");
        final ValidationDateSlider d = new ValidationDateSlider(getContext(), this, getModel().getContent());
        setMinAndMaxDate(d);
        // Overwrites any format read earlier, so the shown format follows the most recently
        // created slider.
        mDateFormatForShowing = d.getDateFormat();
        return d;
    }

    /**
     * Applies the min and max date validators to the slider and moves its
     * initial time into that range if today lies outside it.
     *
     * @param slider
     */
    protected void setMinAndMaxDate(ValidationDateSlider slider) {
        Date dNow = new Date(); //gets current date for comparison

        MinDateValidator vali_min = getValidators().getValidatorByClass(MinDateValidator.class);
        if (vali_min != null) {
            Date dMin = vali_min.getValidationDate();
            slider.setMinDate(dMin);
            // Example: with a min date a week ahead, the slider opens on the min date instead of
            // today. A min date in the past leaves today as the start.
            if (dMin.after(dNow)) {
                Calendar minCal = Calendar.getInstance();
                minCal.setTime(dMin);
                slider.setInitialTime(minCal);
            }
        }

        MaxDateValidator vali_max = getValidators().getValidatorByClass(MaxDateValidator.class);
        if (vali_max != null) {
            Date dMax = vali_max.getValidationDate();
            slider.setMaxDate(dMax);
            // This check runs after the min check, so if both limits lie on the wrong side of
            // today, the slider opens on the max date.
            if (dMax.before(dNow)) {
                Calendar maxCal = Calendar.getInstance();
                maxCal.setTime(dMax);
                slider.setInitialTime(maxCal);
            }
        }
    }

    @Override
    public void onDateSet(ValidationDateSlider view, Calendar cal) {
        // calendar is set here because setValue(Calendar) calls the base setValue, not this
        // class's, and so never parses the value back into calendar.
        calendar = cal;
        setValue(cal);

    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // calendar follows the value only once the base class reports it validated; otherwise it
        // keeps its earlier date.
        if (hasValidatedValue()) {
            setValueToCalendarInternal(value);
        }
    }

    @Override
    public void setValue(String value, boolean validate) {
        super.setValue(value, validate);
        // Without validation the string is parsed in any case; with validation, only when it
        // passed.
        if (!validate || hasValidatedValue()) {
            setValueToCalendarInternal(value);
        }
    }

    protected void setValueToCalendarInternal(String value) {
        // A value that does not parse sets calendar to null, which drops the field from
        // getJsonValue.
        calendar = getCalendarFromString(value);
        if (calendar != null && mDateSlider != null) {
            LogCat.v(TAG, "setValue() setInitialTime in ValidationDateSlider:" + calendar.getTime().toLocaleString());
            //now set the received value;
            mDateSlider.setInitialTime(calendar);
        }
    }

    /**
     * If you use this method, be aware, that the one has to save the values for the calendar and DateTimePicker
     *
     * @param cal
     */
    public void setValue(Calendar cal) {
        // A null cal makes getTime throw; the exception is logged and neither mRawValue nor the
        // base value changes.
        try {
            Date date = cal.getTime();
            // Example: a pick at exactly 00:00 gives the short yyyy-MM-dd form, and any other time
            // gives the long form with seconds.
            mRawValue = getServerDateFormat(date).format(date);

            if (mDateSlider != null) { //for having the Dialog opened with the correct values next time
                LogCat.v(TAG, "setValue() setInitialTime in ValidationDateSlider:" + cal.getTime().toLocaleString());
                mDateSlider.setInitialTime(cal);// concurrently also change the value in ValidationDateSlider.
            }

            super.setValue(mRawValue);

        } catch (Exception e) {
            LogCat.d(TAG, "Exception in " + TAG + " during setValue(): ");
            LogCat.stackTrace(TAG, "StackTrace: ", e);
        }
    }

    @Override
    protected String getSummaryValue() {
        // Empty when no date is held. Otherwise the date is formatted to server text and then
        // parsed again by makeDateStringReadable.
        String result = "";
        if (calendar != null) {
            Date d = calendar.getTime();
            result = makeDateStringReadable(getServerDateFormat(d).format(d));
        }

        return result;
    }

    protected SimpleDateFormat getServerDateFormat(Date date) {
        SimpleDateFormat f = SERVER_DATE_FORMAT; //default

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Seconds are not checked, so a time of 00:00:45 also gets the short form and its seconds
        // are dropped.
        if (cal.get(Calendar.MINUTE) == 0 &&
            cal.get(Calendar.HOUR_OF_DAY) == 0) {

            f = SERVER_DATE_FORMAT_SHORT;
        }

        return f;
    }

    protected String getDateStringFromDialog() {
        LogCat.v(TAG, "getDateStringFromDialog()");
        // Creates the slider through getDialog when no format has been stored yet.
        if (mDateFormatForShowing == null) {
            mDateFormatForShowing = getDialog().getDateFormat();
        }
        return mDateFormatForShowing;
    }

    @Override
    protected String getDefaultValueFromContent() {
        String defaultFromContent = super.getDefaultValueFromContent();
        defaultFromContent = defaultFromContent != null ? makeDateStringReadable(defaultFromContent) : null;

        return defaultFromContent;
    }

    @Override
    protected String getDefaultValue() {
        // Both default getters return display text rather than server text, or null when the base
        // class has no default.
        String defaultValue = super.getDefaultValue();
        return defaultValue != null ? makeDateStringReadable(defaultValue) : null;
    }

    /**
     * Returns the dialog output (output of the ValidationDateSlider) in the server date format, if a value has been set via the widget.
     * If no value has been set in the widget, but the value has been set externally via setValue(), this method
     * will return null.
     */
    @Override
    public String getDialogOutput() {
        // Not cleared when a later setValue(String) changes the value, so it can still hold an
        // older pick.
        return mRawValue;
    }

    @Override
    public void setLocalValidationError(String msg) {
        // The error is shown as a toast and is not passed to the base class. The slider's time is
        // then reset to its initial time, and getDialog creates the slider if needed.
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        if (getDialog() != null && getDialog().getInitialTime() != null) {
            getDialog().setTime(getDialog().getInitialTime());
        }
    }

    /**
     * Parse the given String in one of the server or user date formats; returns null if it can't be parsed.
     * @param dateString
     * @return
     */
    public static Calendar getCalendarFromString(String dateString) {
        Calendar cal = null;

        LogCat.v(TAG, "getCalendarFromString() dateString to parse: " + dateString);

        try {

            SimpleDateFormat format = SERVER_DATE_FORMAT;
            Date d;

            // The characters pick the format: "-" selects a server format and "." a user format,
            // with ":" deciding long versus short. The "." check runs second and wins, and text
            // with neither is tried with the long server format.
            if (dateString.contains("-")) {
                if (dateString.contains(":")) {
                    format = SERVER_DATE_FORMAT;
                } else {
                    format = SERVER_DATE_FORMAT_SHORT;
                }

            }

            if (dateString.contains(".")) {
                if (dateString.contains(":")) {
                    format = USER_DATE_FORMAT;
                } else {
                    format = USER_DATE_FORMAT_SHORT;
                }
            }


            d = format.parse(dateString);


            cal = new GregorianCalendar();
            cal.setTime(d);

        } catch (Exception e) {
            // Any failure is logged and yields null, including a null string failing at contains.
            LogCat.e(TAG, String.valueOf(e.getMessage()));
        }

        return cal;
    }


}
