/*
 * Drives a date field whose selectable range comes from the field model and an optional semester
 * id. It does this by building a ValidationDateSlider from the model content and reading the
 * slider's initial time, date format and interval. createDialog and onSemesterTypeChanged each
 * build a slider, put its initial time into the shared calendar and show it via setValue, then use
 * disableView to decide whether the user may still choose. With no initial time, the field gets an
 * error and is disabled. mSemesterId carries the last chosen semester into later dialogs, and
 * getResult and getJsonValue fall back to the dialog's initial time when no date was picked.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.Dialog;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ViewTypeDateFixed extends ViewTypeDate implements ViewTypeDialogSingleChoice.OnUniversityChangedListener
{

    public static final String INTERVAL_MONAT         = "Monat";
    public static final String INTERVAL_SOFORT        = "Sofort";
    public static final String INTERVAL_TAG           = "Tag";
    public static final String INTERVAL_SEMESTER      = "semester";
    public static final String TAG                    = ViewTypeDateFixed.class.getSimpleName();
    /**
     * Fallback format returned by getFallbackDateFormat; being static, one instance is shared by
     * every field of this type.
     */
    public static final SimpleDateFormat USER_DATE_FORMAT =
            new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private ValidationDateSlider mDateSlider;
    /**
     * Null until onSemesterTypeChanged runs; afterwards each slider built by createDialog uses it,
     * while the slider created lazily in setValue(String) always gets null.
     */
    private Integer mSemesterId;

    public ViewTypeDateFixed(LayoutFieldView fieldView, FieldType fieldType)
    {
        super(fieldView, fieldType);
    }


    @Override
    public Dialog createDialog()
    {
        LogCat.v(TAG, "createDialog()");
        // The third argument is the semester id last passed to onSemesterTypeChanged, or null.
        mDateSlider = new ValidationDateSlider(getContext(), getModel().getContent(), mSemesterId);
        setMinAndMaxDate(mDateSlider);
        mDateSlider.setOnDateSetListener(this);
        // The slider's initial time becomes the field value right away, so the field holds a date
        // even if the dialog is never opened.
        calendar = mDateSlider.getInitialTime();
        if (calendar != null)
        {
            mDateFormatForShowing = mDateSlider.getDateFormat();
            setValue(calendar);
            // A fixed date leaves no dialog to show, because this branch falls through to return
            // null.
            if (disableView(mDateSlider))
                // if the field will be disabled, there will be no dialog
                setViewEnabled(false);
            else
                return mDateSlider;
        }
        else
        {
            setError(getContext().getString(R.string.validation_date_invalid));
            // if nothing is available, the user will not be asked and field will be disabled
            setViewEnabled(false);
        }
        return null;
    }


    /**
     * @return true if View is disabled, false if View is enabled
     */
    protected boolean disableView(ValidationDateSlider dateSlider)
    {
        // True means the date is fixed: always for interval "Sofort", and for "Tag", "semester" or
        // "Monat" when both raw day offsets are 0. Example: "Tag" with 0 days in past and future
        // gives true, while "Tag" with 30 days in future gives false. Any other interval gives
        // false. getInterval must not return null, since equals is called on it.
        String interval = dateSlider.getInterval();
        return (interval.equals(INTERVAL_SOFORT) || ((interval.equals(INTERVAL_TAG)
                || interval.equals(INTERVAL_SEMESTER)
                || interval.equals(INTERVAL_MONAT)) && dateSlider.getRawDaysInFuture() == 0
                && dateSlider.getRawDaysInPast() == 0));
    }


    @Override
    public void setValue(String val)
    {
        // A slider is needed here only to read the interval; it is built with no semester id when
        // no dialog has been created yet.
        if (mDateSlider == null)
            mDateSlider = new ValidationDateSlider(getContext(), getModel().getContent(), null);
        if (disableView(mDateSlider))
            setViewEnabled(false);
        else
        {
            super.setValue(val);
            // The calendar is updated only when hasValidatedValue reports the value just set as
            // valid.
            if (hasValidatedValue())
            {
                setValueToCalendarInternal(val);
            }
        }
    }


    public boolean getResult(JsonObject root, boolean ignoreLocalErrors)
    {
        // With no picked date, the dialog's initial time stands in for it.
        if (calendar == null && getDialog() != null)
        {
            calendar = getDialog().getInitialTime();
        }
        boolean ok = true;

        // The date is written under the model name in SERVER_DATE_FORMAT only when a name and a
        // date exist and the field is enabled. Otherwise an enabled field is valid only if it is
        // not required, and a disabled field is always valid.
        if (getModel().getName() != null && calendar != null && enabled)
            root.addProperty(getModel().getName(),
                    SERVER_DATE_FORMAT.format(calendar.getTime()));

        else
        {
            if (enabled)
                ok = !getFieldView().isRequired();
        }
        return ok;
    }


    @Override
    public JsonObject getJsonValue(JsonObject root, boolean ignoreLocalErrors)
    {
        if (calendar == null && getDialog() != null)
        {
            calendar = getDialog().getInitialTime();
        }
        return super.getJsonValue(root, ignoreLocalErrors);
    }


    @Override
    public void onSemesterTypeChanged(String semesterType)
    {
        // This slider is not stored in mDateSlider. semesterType must parse as an integer.
        mSemesterId = Integer.valueOf(semesterType);
        ValidationDateSlider dateSlider =
                new ValidationDateSlider(getContext(), getModel().getContent(), mSemesterId);
        dateSlider.setOnDateSetListener(this);
        calendar = dateSlider.getInitialTime();
        if (calendar != null)
        {
            setValue(calendar);
            // A read-only field stays disabled even when the new semester allows choosing a date.
            setViewEnabled(!isReadOnly() && !disableView(dateSlider));
        }
        else
        {
            setError(getContext().getString(R.string.validation_date_invalid));
            setViewEnabled(false);
        }
    }


    @Override
    protected SimpleDateFormat getFallbackDateFormat()
    {
        return USER_DATE_FORMAT;
    }


}
