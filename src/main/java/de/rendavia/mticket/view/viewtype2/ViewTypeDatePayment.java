/*
 * Provides a month/year date field for payment data, whose dialog is a ValidationDateSlider with a
 * month-year layout and whose fallback format is MM/yyyy.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.Dialog;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.dateslider.layouts.MonthYearLayout;
import de.rendavia.mticket.view.fieldtype.FieldType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ViewTypeDatePayment extends ViewTypeDate
{

    protected static final SimpleDateFormat PAYMENT_DATE_FORMAT =
            new SimpleDateFormat("MM/yyyy", Locale.getDefault());


    public ViewTypeDatePayment(LayoutFieldView fieldView, FieldType fieldType)
    {
        super(fieldView, fieldType);
    }


    @Override
    public Dialog createDialog()
    {
        // Both format strings use java.util.Formatter date conversions, giving a two-digit month
        // and a four-digit year separated by a slash.
        ValidationDateSlider dateSlider = new ValidationDateSlider(getContext(), this,
                new MonthYearLayout(getContext()),
                "%tm/%tY",
                "%tm/%tY");
        setMinAndMaxDate(dateSlider);
        dateSlider.setOnDateSetListener(this);
        // The displayed value uses the slider's own format; unlike the fixed-date field, no
        // initial time is read from the slider here.
        mDateFormatForShowing = dateSlider.getDateFormat();
        return dateSlider;
    }


    @Override
    protected SimpleDateFormat getFallbackDateFormat()
    {
        return PAYMENT_DATE_FORMAT;
    }


}
