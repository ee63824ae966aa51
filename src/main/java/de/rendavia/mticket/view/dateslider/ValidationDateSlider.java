/*
 * A dialog that lets the user pick a validity start (a moment, a day, a week, a month, a semester
 * start, or a fixed "immediately") on a slider. The allowed range comes from a map of validation
 * data. setValidationData reads the map, derives the earliest and latest allowed dates, and trims
 * them for blacklisted weekdays and semester rules. checkInitialTime then picks the layout, the
 * formats and a start value for the chosen interval. onCreate passes the start and the bounds to
 * the SliderContainer. getCurrentTime snaps the slider value to the interval, and that snapped
 * value is what the OK button hands to the listener. The fields mInitialTime,
 * mEarliestDateOfValidity and mLatestDateOfValidity are shared by all these steps, and several
 * branches make them point to the same Calendar.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.productlist.BaseSemester;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.view.dateslider.layouts.DateTimeLayout;
import de.rendavia.mticket.view.dateslider.layouts.DefaultLayout;
import de.rendavia.mticket.view.dateslider.layouts.FirstDayMonthYearLayout;
import de.rendavia.mticket.view.dateslider.layouts.FirstDayWeekYearLayout;
import de.rentero.mobile.android.mvv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Dialog allowing the user to select a date by sliding a ruler. Couples a {@link SliderContainer}
 * with selection buttons
 * 
 * @see SliderContainer
 * 
 */

public class ValidationDateSlider extends Dialog {
    private static final String TAG = "ValidationDateSlider";

    /**
     * Map key whose String value selects the picking mode. Values are matched with a
     * case-sensitive equals against the INTERVAL_ constants below. An absent key leaves mInterval
     * empty, so checkInitialTime falls through to its ±150-year default branch.
     */
    public static final String INTERVAL = "interval";
    public static final String INTERVAL_TAG = "Tag";
    public static final String INTERVAL_WOCHE = "Woche";
    public static final String INTERVAL_MONAT = "Monat";
    public static final String INTERVAL_ZEITPUNKT = "Zeitpunkt";
    public static final String INTERVAL_ZEITPUNKT_VIERTEL = "Zeitpunkt Viertel";
    public static final String  INTERVAL_SOFORT= "Sofort";

    public static final String  INTERVAL_SEMESTER= "semester";

    /**
     * When this key holds true, the IN_SEMESTER and IN_BREAK keys are also read and unboxed into
     * boolean fields, so they must then hold Booleans too.
     */
    public static final String SEMESTERTICKET = "semesterticket";
    public static final String SEMESTERTICKET_IN_SEMESTER = "semesterticket_in_semester";
    public static final String SEMESTERTICKET_IN_BREAK = "semesterticket_in_break";
    /**
     * DEFAULT_TIME is an Integer hour of day, and DAYS_IN_PAST and DAYS_IN_FUTURE are Integer day
     * offsets from the initial time; absent offsets count as 0.
     */
    public static final String DEFAULT_TIME = "default_time";
    public static final String DAYS_IN_PAST = "days_in_past";
    public static final String DAYS_IN_FUTURE = "days_in_future";
    public static final String WEEKDAY_BLACKLIST = "weekday_blacklist";
    /**
     * DATE_MIN and DATE_MAX are strings in "yyyy-MM-dd HH:mm:ss" that clamp the computed range.
     * MAXIMUM_DATE and MINIMUM_DATE are "yyyy-MM-dd" strings read only by init.
     */
    public static final String DATE_MIN = "date_min";
    public static final String DATE_MAX = "date_max";
    public static final String MAXIMUM_DATE = "maximum_date";
    public static final String MINIMUM_DATE = "minimum_date";
    public static final String SEMESTER_TYPE = "semester_type";
    public static final String CALENDRICAL_PERIOD_DUE_DATE = "calendrical_period_due_date";

    // ID of the SliderContainer within the layout
    public static final int SLIDER_CONTAINER_ID = 167;

    /**
     * May be null; the OK button then only dismisses the dialog.
     */
    private OnDateSetListener mOnDateSetListener;
    /**
     * Starts at the creation moment and is moved by setValidationData and checkInitialTime. It can
     * end up null when no valid start exists, and it may be the very same object as one of the
     * validity bounds.
     */
    private Calendar mInitialTime = Calendar.getInstance();
    /**
     * Snapshot of the selection taken when the window attaches; the cancel button puts the slider
     * back to it.
     */
    private Calendar mChoosenTime;
    /**
     * Epoch millisecond limits parsed from DATE_MIN and DATE_MAX; null when those keys are absent.
     * A parse failure yields 0, the epoch.
     */
    private Long mDateMin;
    private Long mDateMax;
    private SliderContainer mContainer;
    private TextView mTitleText;
    private View mLayout;
    /**
     * Hour of day that date-only intervals force onto every returned Calendar; minutes, seconds
     * and milliseconds become 0.
     */
    private int defaultTime = 0;
    /**
     * Weekday numbers taken as DAY_OF_WEEK - 1, so 0 is Sunday and 6 is Saturday.
     */
    private List<Integer> mWeekdayBlackList;
    private boolean mSemesterTicket = false;
    private boolean mSemesterTicketInSemester;
    private boolean mSemesterTicketInBreak;
    /**
     * Loaded from the database only for semester tickets; IsInSemester and the semester interval
     * iterate over it.
     */
    private List<BaseSemester> mSemesterInfo;
    private Integer mCalendricalPeriodDueDate;
    /**
     * The inclusive range the slider may show. Each is replaced wholesale or mutated in place by
     * several methods.
     */
    private Calendar mEarliestDateOfValidity = null;
    private Calendar mLatestDateOfValidity = null;

    /**
     * Raw offsets from the map, kept only so the getters can return them.
     */
    private int daysInFuture;
    private int daysInPast;

    /**
     * Defaults to empty, which matches none of the INTERVAL_ constants.
     */
    private String mInterval = "";
    /**
     * Each %t conversion consumes one argument, and setTitle passes the same Calendar four times.
     * That covers these three-field patterns plus the " %tR" suffix that time intervals append.
     */
    private String mDateFormat = "%td.%tm.%tY";
    private String mTitleDateFormat = "%td. %tB %tY";
    /**
     * Step in minutes for the slider. It is set to 1 or 15 by the time intervals and stays 0
     * otherwise.
     */
    private int mMinuteInterval;

    /**
     * Callback interface to be triggered when the date is chosen and the OK button is pressed
     * 
     * 
     */
    public interface OnDateSetListener {
        /**
         * @param dialog
         *            The dialog that was set
         * @param c
         *            The calendar object containing the set date
         */
        public void onDateSet(ValidationDateSlider dialog, Calendar c);
    }

    /**
     * Relies on mContainer, which onCreate assigns. Storing a copy of the snapped current time
     * gives cancel a value to restore.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChoosenTime = Calendar.getInstance();
        mChoosenTime.setTimeInMillis(getCurrentTime().getTimeInMillis());
    }

    /**
     * The listener receives the snapped value from getCurrentTime, not the raw slider time.
     */
    private View.OnClickListener okButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mOnDateSetListener != null) {
                mOnDateSetListener.onDateSet(ValidationDateSlider.this, getCurrentTime());
            }
            dismiss();
        }
    };

    /**
     * Builds the view from mLayout, so the constructor must already have chosen a layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the value that onSaveInstanceState stored under "time", which replaces the
        // computed start.
        if (savedInstanceState != null) {
            Calendar c = (Calendar) savedInstanceState.getSerializable("time");
            if (c != null) {
                mInitialTime = c;
            }
        }
        // Android requires window features to be requested before setContentView; the custom title
        // is set afterwards, once the feature exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(mLayout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dateslider_dialog_title);
        mTitleText = (TextView) findViewById(R.id.rentero_dateSliderTitleText);
        // Every layout used here must give its SliderContainer the id SLIDER_CONTAINER_ID, or the
        // lookup yields null.
        mContainer = (SliderContainer) findViewById(SLIDER_CONTAINER_ID);
        mContainer.setOnTimeChangeListener(onTimeChangeListener);
        mContainer.setMinuteInterval(mMinuteInterval);
        // The start is set before the bounds and the blacklist are applied to the container.
        mContainer.setTime(mInitialTime);
        // Null bounds and a null blacklist are skipped, so the container keeps whatever limits it
        // had.
        if (mWeekdayBlackList != null) {
            mContainer.setWeekDayBlackList(mWeekdayBlackList);
        }
        if (mEarliestDateOfValidity != null) {

            mContainer.setMinTime(mEarliestDateOfValidity);
        }
        if (mLatestDateOfValidity != null) {
            mContainer.setMaxTime(mLatestDateOfValidity);
        }
        Button okButton = (Button) findViewById(R.id.rentero_dateSliderOkButton);
        okButton.setOnClickListener(okButtonClickListener);
        Button cancelButton = (Button) findViewById(R.id.rentero_dateSliderCancelButton);
        cancelButton.setOnClickListener(cancelButtonClickListener);
    }

    /**
     * Uses all semesters (type 0) and reads the map first. It then replaces whatever layout
     * checkInitialTime chose with DefaultLayout. Finally init overwrites both bounds from
     * MINIMUM_DATE and MAXIMUM_DATE, or with ±150 years.
     */
    public ValidationDateSlider(Context context, OnDateSetListener listener, Map<String, Object> validationData) {
        super(context);
        setValidationData(validationData, 0);
        mLayout = new DefaultLayout(context);
        mOnDateSetListener = listener;
        init(validationData);
    }

    /**
     * @param semesterType
     *            selection: 0 for all semesters, otherwise only semesters of the given type
     */
    public ValidationDateSlider(Context context, Map<String, Object> validationData, Integer semesterType) {
        // Sets no listener, so callers attach one through setOnDateSetListener. It does not call
        // init, so the bounds from setValidationData and the layout picked by checkInitialTime
        // stay in place.
        super(context);
        setValidationData(validationData, semesterType);

        // Rounds the start to the nearest multiple of the minute step. With a step of 15, minute
        // 37 gives (37+7)/15*15 = 30, a diff of -7; minute 38 gives 45/15*15 = 45, a diff of +7.
        // Because mInitialTime may be the same object as mEarliestDateOfValidity, this can move
        // that bound too.
        if (mMinuteInterval > 1) {
            int minutes = mInitialTime.get(Calendar.MINUTE);
            int diff = ((((minutes + (mMinuteInterval / 2)) / mMinuteInterval) * mMinuteInterval) - minutes);
            mInitialTime.add(Calendar.MINUTE, diff);
        }

    }

    /**
     * Takes the caller's layout and formats. init(null) then sets the bounds to ±150 years from
     * now, leaving the interval empty.
     */
    public ValidationDateSlider(Context context, OnDateSetListener listener, View layout, String format,
                                String titleFormat) {
        super(context);
        mLayout = layout;
        mOnDateSetListener = listener;
        mTitleDateFormat = titleFormat;
        mDateFormat = format;
        init(null);

    }

    /**
     * With null data, both bounds become ±150 years from now. Otherwise each bound is read
     * independently, and a missing or unparsable value falls back to its 150-year default.
     */
    public void init(Map<String, Object> validationData) {
        if (validationData == null) {
            mLatestDateOfValidity = Calendar.getInstance();
            mLatestDateOfValidity.add(Calendar.YEAR, 150);
            mEarliestDateOfValidity = Calendar.getInstance();
            mEarliestDateOfValidity.add(Calendar.YEAR, -150);

        } else {
            Date date = null;
            // Expects date-only strings; a value with a time part still parses, because
            // SimpleDateFormat ignores trailing text.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            if (validationData.containsKey(ValidationDateSlider.MAXIMUM_DATE)) {
                String maxDateString = String.valueOf(validationData.get(ValidationDateSlider.MAXIMUM_DATE));
                try {
                    date = df.parse(maxDateString);
                    mLatestDateOfValidity = Calendar.getInstance();
                    mLatestDateOfValidity.setTime(date);
                    // The initial time becomes the same object as the latest bound, so the slider
                    // starts at the maximum and later changes to one affect the other.
                    mInitialTime = mLatestDateOfValidity;

                } catch (ParseException e) {
                    mLatestDateOfValidity = Calendar.getInstance();
                    mLatestDateOfValidity.add(Calendar.YEAR, 150);
                }
            } else {
                mLatestDateOfValidity = Calendar.getInstance();
                mLatestDateOfValidity.add(Calendar.YEAR, 150);
            }
            if (validationData.containsKey(ValidationDateSlider.MINIMUM_DATE)) {
                String minDateString = String.valueOf(validationData.get(ValidationDateSlider.MINIMUM_DATE));
                try {
                    date = df.parse(minDateString);
                    mEarliestDateOfValidity = Calendar.getInstance();
                    mEarliestDateOfValidity.setTime(date);


                } catch (ParseException e) {
                    mEarliestDateOfValidity = Calendar.getInstance();
                    mEarliestDateOfValidity.add(Calendar.YEAR, -150);
                }
            } else {
                mEarliestDateOfValidity = Calendar.getInstance();
                mEarliestDateOfValidity.add(Calendar.YEAR, -150);
            }
        }

    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }

    /**
     * Order matters here. DATE_MIN and DATE_MAX must be read before the bounds are computed. The
     * bounds must exist before the weekday and semester trimming. checkInitialTime must run last,
     * because it uses the trimmed bounds.
     */
    @SuppressWarnings("unchecked")
    private void setValidationData(Map<String, Object> validationData, Integer semesterType) {
        if (validationData != null) {
            if (validationData.containsKey(ValidationDateSlider.DEFAULT_TIME)) {
                // Only the hour of the start is changed; its minutes remain those of the creation
                // moment.
                defaultTime = (Integer) (validationData.get(ValidationDateSlider.DEFAULT_TIME));
                mInitialTime.set(Calendar.HOUR_OF_DAY, defaultTime);
            }

            // A null semesterType can only come from the second constructor and is then read from
            // the map. A value of 0 loads all semesters, and any other value loads semesters of
            // that type.
            if (validationData.containsKey(ValidationDateSlider.SEMESTERTICKET)
                    && (Boolean) (validationData.get(ValidationDateSlider.SEMESTERTICKET))) {
                mSemesterTicket = (Boolean) (validationData.get(ValidationDateSlider.SEMESTERTICKET));
                mSemesterTicketInSemester = (Boolean) (validationData.get(ValidationDateSlider.SEMESTERTICKET_IN_SEMESTER));
                mSemesterTicketInBreak = (Boolean) (validationData.get(ValidationDateSlider.SEMESTERTICKET_IN_BREAK));
                if (semesterType == null) {
                    semesterType = (Integer) (validationData.get(ValidationDateSlider.SEMESTER_TYPE));
                }
                final DatabaseProvider dbProvider = DatabaseProvider.getInstance(getContext());
                SemesterPeer semesterPeer = new SemesterPeer(getContext(), dbProvider, semesterType);
                if (semesterType == 0) {
                    mSemesterInfo = semesterPeer.getAllSemester();
                } else {
                    mSemesterInfo = semesterPeer.getSemesterBySemesterType();

                }
                // The semester list has already been fetched at this point, so the provider is
                // closed before the remaining keys are read.
                dbProvider.close();

            }
            if (validationData.containsKey(ValidationDateSlider.WEEKDAY_BLACKLIST)) {
                mWeekdayBlackList = (List<Integer>) (validationData.get(ValidationDateSlider.WEEKDAY_BLACKLIST));
            }
            if (validationData.containsKey(ValidationDateSlider.INTERVAL)) {
                mInterval = (String) (validationData.get(ValidationDateSlider.INTERVAL));
            }

            // Only non-null values are parsed, so a key mapped to null leaves the limit unset.
            if (validationData.containsKey(ValidationDateSlider.DATE_MIN)
                    && validationData.get(ValidationDateSlider.DATE_MIN) != null) {
                mDateMin = StringToTimeStamp("yyyy-MM-dd HH:mm:ss", (String) validationData
                        .get(ValidationDateSlider.DATE_MIN));
            }
            if (validationData.containsKey(ValidationDateSlider.DATE_MAX)
                    && validationData.get(ValidationDateSlider.DATE_MAX) != null) {
                mDateMax = StringToTimeStamp("yyyy-MM-dd HH:mm:ss", (String) validationData
                        .get(ValidationDateSlider.DATE_MAX));
            }

            if (validationData.containsKey(ValidationDateSlider.CALENDRICAL_PERIOD_DUE_DATE)) {
                mCalendricalPeriodDueDate = (Integer) validationData.get(ValidationDateSlider.CALENDRICAL_PERIOD_DUE_DATE);
            }

            // The latest bound is computed before the earliest. Both are measured from
            // mInitialTime as it stands after DEFAULT_TIME.
            if (validationData.containsKey(ValidationDateSlider.DAYS_IN_FUTURE)) {
                daysInFuture = (Integer) (validationData.get(ValidationDateSlider.DAYS_IN_FUTURE));

                getLatestDateOfValidity(daysInFuture);
            } else {
                getLatestDateOfValidity(0);
            }
            if (validationData.containsKey(ValidationDateSlider.DAYS_IN_PAST)) {
                daysInPast = (Integer) (validationData.get(ValidationDateSlider.DAYS_IN_PAST));
                getEarliestDateOfValidity(daysInPast);
            } else {
                getEarliestDateOfValidity(0);
            }
            // Trims the bounds for blacklisted weekdays and semester rules, then derives the start
            // and layout.
            checkValidityPeriodDates();
            checkInitialTime();

        }
    }

    /**
     * Parses the string with the given pattern in the default time zone. On a ParseException it
     * prints the stack trace and returns 0 instead of throwing.
     */
    public static long StringToTimeStamp(String pattern, String string) {
        long milliseconds = 0;
        Date d;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            d = formatter.parse(string);
            milliseconds = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    /**
     * Sets the date currently shown on the slider container. You should only use this method after
     * {@link #onAttachedToWindow()} was called.
     */
    public void setTime(Calendar c) {
        // Calls made before onCreate find no container and are silently ignored, as is a null
        // time.
        if (mContainer != null && c != null) {
            mContainer.setTime(c);
        }
    }

    /**
     * Stores the currently selected time so it can be restored in {@link #onCreate(Bundle)}.
     */
    @Override
    public Bundle onSaveInstanceState() {
        // Stores the snapped value, so a restored dialog starts at a week or month start or a
        // default hour just as OK would report.
        Bundle savedInstanceState = super.onSaveInstanceState();
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putSerializable("time", getCurrentTime());
        return savedInstanceState;
    }

    /**
     * Only affects the slider when called before onCreate. The bounds have already been derived
     * from the old start.
     */
    public void setInitialTime(Calendar initialTime) {
        this.mInitialTime = initialTime;
    }

    /**
     * Changes the stored millisecond limit and the current Calendar bound in place. That bound may
     * also be mInitialTime, which would move the start as well. It expects the bound to be
     * non-null and only reaches the slider before onCreate.
     */
    public void setMinDate(Date date) {
        this.mDateMin = date.getTime();
        this.mEarliestDateOfValidity.setTime(date);
    }

    /**
     * Same as setMinDate but for the upper bound, which after init may be the same object as
     * mInitialTime.
     */
    public void setMaxDate(Date date) {
        this.mDateMax = date.getTime();
        this.mLatestDateOfValidity.setTime(date);

    }

    /**
     * Each slider movement re-renders the title from the snapped current time.
     */
    private SliderContainer.OnTimeChangeListener onTimeChangeListener = new SliderContainer.OnTimeChangeListener() {
        public void onTimeChange(Calendar time) {
            setTitle();
        }
    };

    /**
     * Before onCreate finds the title view this does nothing.
     */
    private void setTitle() {
        if (mTitleText != null) {
            Calendar c = getCurrentTime();
            mTitleText.setText(String.format(mTitleDateFormat, c, c, c, c));
        }
    }

    /**
     * @return the time currently set in the container, aligned to the start of the week or month
     *         depending on the interval.
     */
    private Calendar getCurrentTime() {
        // Works on the Calendar returned by the container and modifies it before returning.
        Calendar c = mContainer.getTime();
		/*
		 * This code separates the time selection from the date selection: The date selection
		 * overrides the time to be the default hour with 0 minutes, seconds and milliseconds,
		 * whereas the time selection takes date and time.
		 */

        if (mInterval.equals(INTERVAL_WOCHE)) {
            // Moves back to Monday (DAY_OF_WEEK 2). A Sunday gives 1-2 = -1, plus 7 = 6 days back;
            // a Wednesday gives 4-2 = 2 days back.
            int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 2;
            if (day_of_week < 0) {
                day_of_week += 7;
            }
            c.add(Calendar.DATE, -day_of_week);
        } else if (mInterval.equals(INTERVAL_MONAT)) {
            // The month interval reports the first day of the selected month.
            c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
        }
        // Every interval except the two time-of-day ones is reduced to a date at the default hour.
        if (!(mInterval.equals(INTERVAL_ZEITPUNKT) || mInterval.equals(INTERVAL_ZEITPUNKT_VIERTEL))) {
            c.set(Calendar.HOUR_OF_DAY, defaultTime);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c;
    }

    /**
     * Returns a new Calendar, so callers cannot change the stored start. It is null when no valid
     * start was found, and date intervals get the same hour normalization as getCurrentTime.
     */
    public Calendar getInitialTime() {
        Calendar time = null;
        if (mInitialTime != null) {
            time = Calendar.getInstance();
            time.setTimeInMillis(mInitialTime.getTimeInMillis());
            if (!(mInterval.equals(INTERVAL_ZEITPUNKT) || mInterval.equals(INTERVAL_ZEITPUNKT_VIERTEL))) {
				/*
				 * This code separates the time selection from the date selection: The date
				 * selection overrides the time to be the default hour with 0 minutes, seconds and
				 * milliseconds, whereas the time selection takes date and time.
				 */
                time.set(Calendar.HOUR_OF_DAY, defaultTime);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
            }
        }
        return time;
    }

    /**
     * @return the dateFormat
     */
    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * Puts the slider back to the value seen on attach; the listener is not called.
     */
    private View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setTime(mChoosenTime);
            dismiss();
        }
    };

    /**
     * Shrinks the range from both ends. isInValidityPeriod compares a bound with itself, so in the
     * semester loops the "== 0" test fails only once the latest bound has passed below the
     * earliest, which means the range is empty.
     */
    private void checkValidityPeriodDates() {

        if (mWeekdayBlackList != null && mEarliestDateOfValidity != null) {
            // Moves the earliest bound forward and the latest bound back until neither falls on a
            // blacklisted weekday. A blacklist covering all seven days would keep moving without
            // end.
            while (mWeekdayBlackList.contains(mEarliestDateOfValidity.get(Calendar.DAY_OF_WEEK) - 1)) {
                mEarliestDateOfValidity.add(Calendar.DATE, +1);
            }
            while (mWeekdayBlackList.contains(mLatestDateOfValidity.get(Calendar.DAY_OF_WEEK) - 1)) {
                mLatestDateOfValidity.add(Calendar.DATE, -1);
            }
        }

        // Tickets not valid during semesters push the bounds out of any semester, toward each
        // other.
        if (mInitialTime != null && mSemesterTicket && !mSemesterTicketInSemester) {
            while (IsInSemester(mLatestDateOfValidity) && isInValidityPeriod(mLatestDateOfValidity) == 0) {
                mLatestDateOfValidity.add(Calendar.DATE, -1);
            }
            while (IsInSemester(mEarliestDateOfValidity) && isInValidityPeriod(mEarliestDateOfValidity) == 0) {
                mEarliestDateOfValidity.add(Calendar.DATE, +1);
            }
        }

        // Tickets not valid during breaks push the bounds into a semester. The time of day is
        // reset to the default hour on each step, so the end-inclusive semester check sees a
        // normalized time.
        if (mInitialTime != null && mSemesterTicket && !mSemesterTicketInBreak) {
            while (!IsInSemester(mLatestDateOfValidity) && isInValidityPeriod(mLatestDateOfValidity) == 0) {
                mLatestDateOfValidity.set(Calendar.HOUR_OF_DAY, defaultTime);
                mLatestDateOfValidity.set(Calendar.MINUTE, 0);
                mLatestDateOfValidity.set(Calendar.SECOND, 0);
                mLatestDateOfValidity.set(Calendar.MILLISECOND, 0);
                mLatestDateOfValidity.add(Calendar.DATE, -1);
            }

            while (!IsInSemester(mEarliestDateOfValidity) && isInValidityPeriod(mEarliestDateOfValidity) == 0) {
                mEarliestDateOfValidity.set(Calendar.HOUR_OF_DAY, defaultTime);
                mEarliestDateOfValidity.set(Calendar.MINUTE, 0);
                mEarliestDateOfValidity.set(Calendar.SECOND, 0);
                mEarliestDateOfValidity.set(Calendar.MILLISECOND, 0);
                mEarliestDateOfValidity.add(Calendar.DATE, +1);
            }

        }

    }


    /**
     * Day-of-month arithmetic on a lenient Calendar rolls over month ends. The result is taken as
     * the later of that date and mDateMin, then replaces the earliest bound as a new object.
     */
    private void getEarliestDateOfValidity(Integer daysInPast) {
        Calendar c2 = Calendar.getInstance();
        c2.setTime(mInitialTime.getTime());

        // Example: Mar 10 minus 30 days gives day -20, which rolls to Feb 8 in a non-leap year.
        // The month changed, so the date is recomputed on the 31-day basis below.
        c2.set(Calendar.DATE, mInitialTime.get(Calendar.DATE) - daysInPast);

        if (c2.get(Calendar.MONTH) != mInitialTime.get(Calendar.MONTH)
                || c2.get(Calendar.YEAR) != mInitialTime.get(Calendar.YEAR)) {
            c2 = calculateDateOnBaseOf31DaysPerMonth(c2, daysInPast);
        }
        Calendar earliestDate = Calendar.getInstance();
        if (mDateMin != null) {
            earliestDate.setTimeInMillis(Math.max(c2.getTimeInMillis(), mDateMin));
        } else {
            earliestDate.setTimeInMillis(c2.getTimeInMillis());
        }
        mEarliestDateOfValidity = earliestDate;

    }

    /**
     * Checks whether the range spans exactly count days. A quick estimate first screens out ranges
     * more than one day off. A day-by-day walk then confirms: it gives up as soon as it passes
     * count and succeeds only on an exact match.
     */
    public boolean isValidityRangeInDays(int count) {
        long diffInMillis = mLatestDateOfValidity.getTimeInMillis() - mEarliestDateOfValidity.getTimeInMillis();
        long restTimeInMillis = 1000;
        long millisInDay = 1000 * 60 * 60 * 24;
        // Rounds the span up to whole days with one second of slack. A span of exactly 2 days
        // gives (3d - 1000)/d = 2, while 2 days plus 1001 ms gives 3.
        long diffInDays = (diffInMillis + millisInDay - restTimeInMillis) / millisInDay;
        if (diffInDays == count || diffInDays + 1 == count || diffInDays - 1 == count) {
            Calendar earliestDate = (Calendar) mEarliestDateOfValidity.clone();
            long daysCount = 0;
            Calendar nextDate = (Calendar) earliestDate.clone();
            // Earliest Monday 00:00 to latest Wednesday 00:00 with count 2 steps to Tuesday and
            // then Wednesday. Wednesday is not before the latest bound, so the walk stops at
            // daysCount 2 and returns true.
            while (nextDate.before(mLatestDateOfValidity)) {
                nextDate.add(Calendar.DATE, 1);
                daysCount++;
                if (daysCount <= count) {
                    continue;
                } else {
                    return false;
                }
            }

            if (daysCount == count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors getEarliestDateOfValidity going forward in time and clamps with the earlier of the
     * result and mDateMax.
     */
    private void getLatestDateOfValidity(Integer daysInFuture) {
        Calendar c2 = Calendar.getInstance();
        c2.setTime(mInitialTime.getTime());

        // Example: Feb 10 plus 30 days gives day 40, which rolls to Mar 12 in a non-leap year. The
        // month changed, so the 31-day recomputation below yields Mar 9.
        c2.set(Calendar.DATE, mInitialTime.get(Calendar.DATE) + daysInFuture);

        if (c2.get(Calendar.MONTH) != mInitialTime.get(Calendar.MONTH)
                || c2.get(Calendar.YEAR) != mInitialTime.get(Calendar.YEAR)) {
            c2 = calculateDateOnBaseOf31DaysPerMonth(c2, daysInFuture);
        }
        Calendar latestDateOfValidity = Calendar.getInstance();
        if (mDateMax != null) {
            latestDateOfValidity.setTimeInMillis(Math.min(c2.getTimeInMillis(), mDateMax));
        } else {
            latestDateOfValidity.setTimeInMillis(c2.getTimeInMillis());
        }
        mLatestDateOfValidity = latestDateOfValidity;
    }

    /**
     * Recalculates the date relative to the initial time, counting every month as 31 days.
     * 
     * @param c
     *            the date to adjust; it is modified and returned
     * @param difference
     *            the number of days from the initial time
     * @return the adjusted date
     */
    private Calendar calculateDateOnBaseOf31DaysPerMonth(Calendar c, int difference) {
        // For each month passed between the initial time and the rolled date, shortens the offset
        // by how many days that month lacks from 31. The offset is then applied again to the
        // initial date. Forward: Feb 10 plus 30 walks February (28 days), the offset drops by 3 to
        // 27, and Feb 10 + 27 = Mar 9.
        Calendar current_date = Calendar.getInstance();
        current_date.setTimeInMillis(mInitialTime.getTimeInMillis());
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(c.getTimeInMillis());
        int i = 1;
        // Backward, both month markers start one month earlier, so the month before the initial
        // one is counted. Mar 10 minus 30 (rolled Feb 8): current is Feb 10 and end is Jan 8.
        // February's 3 missing days make the offset 27, and Mar 10 - 27 = Feb 11. The end is not
        // shifted when the offset spans a year or more (372 days).
        if (!(mInitialTime.getTimeInMillis() < c.getTimeInMillis())) {
            i = -1;
            current_date.add(Calendar.MONTH, -1);
            if (difference < 12 * 31) {
                endDate.add(Calendar.MONTH, -1);
            }

        }

        // Compares month and year together, so the same month in another year keeps the walk
        // going.
        while (current_date.get(Calendar.MONTH) != endDate.get(Calendar.MONTH)
                || current_date.get(Calendar.YEAR) != endDate.get(Calendar.YEAR)) {
            int last_date = current_date.getActualMaximum(Calendar.DATE);

            if (last_date != 31) {
                difference -= (31 - last_date);
            }

            current_date.add(Calendar.MONTH, i);
        }
        // Overwrites the passed Calendar in place, so the caller's c2 and the return value are one
        // object.
        c.setTime(mInitialTime.getTime());
        c.set(Calendar.DATE, mInitialTime.get(Calendar.DATE) + (difference * i));
        return c;
    }

    /**
     * Returns 1 after the range, -1 before it and 0 inside; both ends are inclusive, and a null
     * bound counts as open.
     */
    private int isInValidityPeriod(Calendar c) {
        if (mLatestDateOfValidity != null && (c.getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
            return 1;// c is in a day after validity period
        } else if (mEarliestDateOfValidity != null && (c.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis())) {
            return -1;// c is in a day before validity period
        } else {
            return 0;// c is in validity period
        }
    }

    /**
     * Begin and end are compared in epoch milliseconds, both inclusive. For non-semester tickets
     * every date counts as inside a semester, so the semester trimming loops only stop at an empty
     * range.
     */
    private boolean IsInSemester(Calendar c) {
        if (mSemesterTicket) {
            for (final BaseSemester semester : mSemesterInfo) {
                if ((c.getTimeInMillis() <= semester.getEnd()) && (c.getTimeInMillis() >= semester.getBegin())) {
                    return true;
                }
            }
            return false;

        } else
            return true;
    }

    /**
     * Chooses layout, formats and start per interval. Most branches end by making the earliest
     * bound the very same object as the start, so the slider cannot go before it. A null start
     * then makes that bound null, and onCreate skips it.
     */
    private void checkInitialTime() {

        // A point in time: the slider gets time-of-day rows, the formats gain " %tR"
        // (hour:minute), and the start takes the current hour and minute on its computed date.
        if (mInterval.equals(INTERVAL_ZEITPUNKT)) {
            mDateFormat = mDateFormat.concat("  %tR");
            mTitleDateFormat = mTitleDateFormat.concat("  %tR");
            mLayout = new DateTimeLayout(getContext());
            mMinuteInterval = 1;
            mInitialTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            mInitialTime.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));

            // Advances day by day only while the start is on a blacklisted weekday and also
            // outside the range. Running past the latest bound means no valid start exists, so the
            // start becomes null.
            while (mWeekdayBlackList != null && mWeekdayBlackList.contains(mInitialTime.get(Calendar.DAY_OF_WEEK) - 1)
                    && isInValidityPeriod(mInitialTime) != 0) {
                mInitialTime.add(Calendar.DATE, +1);

                if (isInValidityPeriod(mInitialTime) > 0) {
                    mInitialTime = null;
                    break;
                }
            }

            // A start still outside the range falls back to the earliest bound itself, not a copy
            // of it.
            if (mInitialTime != null && (mInitialTime.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis()
                    || mInitialTime.getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
                mInitialTime = mEarliestDateOfValidity;
            }
            mEarliestDateOfValidity = mInitialTime;

        } else if (mInterval.equals(INTERVAL_ZEITPUNKT_VIERTEL)) {

            mDateFormat = mDateFormat.concat("  %tR");
            mTitleDateFormat = mTitleDateFormat.concat("  %tR");

            mLayout = new DateTimeLayout(getContext());
            // Same as the point-in-time branch but in quarter hours; the second constructor
            // afterwards rounds the start to the nearest 15 minutes.
            mMinuteInterval = 15;
            mInitialTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            mInitialTime.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));

            while (mWeekdayBlackList != null && mWeekdayBlackList.contains(mInitialTime.get(Calendar.DAY_OF_WEEK) - 1)
                    && isInValidityPeriod(mInitialTime) != 0) {
                mInitialTime.add(Calendar.DATE, +1);
                if (isInValidityPeriod(mInitialTime) > 0) {
                    mInitialTime = null;
                    break;
                }
            }

            if (mInitialTime != null && (mInitialTime.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis()
                    || mInitialTime.getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
                mInitialTime = mEarliestDateOfValidity;
            }
            mEarliestDateOfValidity = mInitialTime;

        } else if (mInterval.equals(INTERVAL_TAG)) {
            mLayout = new DefaultLayout(getContext());

            while (mWeekdayBlackList != null && mWeekdayBlackList.contains(mInitialTime.get(Calendar.DAY_OF_WEEK) - 1)
                    && isInValidityPeriod(mInitialTime) != 0) {
                mInitialTime.add(Calendar.DATE, +1);
                if (isInValidityPeriod(mInitialTime) > 0) {
                    mInitialTime = null;
                    break;
                }
            }

            if (mInitialTime != null
                    && (mInitialTime.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis() || mInitialTime
                    .getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
                mInitialTime = mEarliestDateOfValidity;
            }
            mEarliestDateOfValidity = mInitialTime;

        } else if (mInterval.equals(INTERVAL_WOCHE)) {
            mLayout = new FirstDayWeekYearLayout(getContext());

            // Snaps the start back to Monday with the same arithmetic as getCurrentTime, then
            // moves forward in whole weeks so every offered value stays a Monday.
            if (mInitialTime.get(Calendar.DAY_OF_WEEK) != 2) {
                int day_of_week = mInitialTime.get(Calendar.DAY_OF_WEEK) - 2;
                if (day_of_week < 0) {
                    day_of_week += 7;
                }
                mInitialTime.add(Calendar.DATE, -day_of_week);
            }

            // Steps a week at a time while before the range. Landing after it means no Monday
            // fits, and the start becomes null.
            while (isInValidityPeriod(mInitialTime) != 0) {
                if (isInValidityPeriod(mInitialTime) < 0) {
                    mInitialTime.add(Calendar.DATE, 7);
                } else if (isInValidityPeriod(mInitialTime) > 0) {
                    mInitialTime = null;
                    break;
                }
            }

            if (mInitialTime != null && (mInitialTime.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis()
                    || mInitialTime.getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
                mInitialTime = mEarliestDateOfValidity;
            }
            mEarliestDateOfValidity = mInitialTime;

            // When both bounds fall in the same month and year, the latest bound is set to the
            // start, leaving a single selectable value.
            if (mInitialTime != null && mLatestDateOfValidity.get(Calendar.MONTH) == mEarliestDateOfValidity
                    .get(Calendar.MONTH)
                    && mLatestDateOfValidity.get(Calendar.YEAR) == mEarliestDateOfValidity.get(Calendar.YEAR)) {
                mLatestDateOfValidity = mInitialTime;
            }

        } else if (mInterval.equals(INTERVAL_MONAT)) {
            mLayout = new FirstDayMonthYearLayout(getContext());
            // Snaps to the first day of the month, then steps a month at a time until inside the
            // range, with the same null and single-value rules as the week branch.
            if (mInitialTime.get(Calendar.DATE) != mInitialTime.getActualMinimum(Calendar.DATE)) {
                mInitialTime.set(Calendar.DATE, mInitialTime.getActualMinimum(Calendar.DATE));
            }

            while (isInValidityPeriod(mInitialTime) != 0) {
                if (isInValidityPeriod(mInitialTime) < 0) {
                    mInitialTime.add(Calendar.MONTH, 1);
                } else if (isInValidityPeriod(mInitialTime) > 0) {
                    mInitialTime = null;
                    break;
                }
            }

            if (mInitialTime != null && (mInitialTime.getTimeInMillis() < mEarliestDateOfValidity.getTimeInMillis()
                    || mInitialTime.getTimeInMillis() > mLatestDateOfValidity.getTimeInMillis())) {
                mInitialTime = mEarliestDateOfValidity;
            }
            mEarliestDateOfValidity = mInitialTime;

            if (mInitialTime != null && mLatestDateOfValidity.get(Calendar.MONTH) == mEarliestDateOfValidity
                    .get(Calendar.MONTH)
                    && mLatestDateOfValidity.get(Calendar.YEAR) == mEarliestDateOfValidity.get(Calendar.YEAR)) {
                mLatestDateOfValidity = mInitialTime;
            }

            // A break-only ticket gets no start if the first of the month lies in a semester. A
            // semester-only ticket gets no start if it lies outside one. Tickets valid in both
            // keep the start.
            if (mInitialTime != null && mSemesterTicket && mSemesterTicketInBreak && !mSemesterTicketInSemester) {
                if (IsInSemester(mInitialTime)) {
                    mInitialTime = null;
                }
            } else if (mInitialTime != null && mSemesterTicket && mSemesterTicketInSemester && !mSemesterTicketInBreak) {
                if (!IsInSemester(mInitialTime)) {
                    mInitialTime = null;
                }
            }

        } else if (mInterval.equals(INTERVAL_SOFORT)) {
            // The date format is replaced by a fixed text resource. Both bounds become the start
            // itself, so the slider offers only that moment.
            mDateFormat = getContext().getResources().getString(R.string.validity_immediatelty);
            mLayout = new DefaultLayout(getContext());
            mEarliestDateOfValidity = mInitialTime;
            mLatestDateOfValidity = mInitialTime;
        } else if (mInterval.equals(INTERVAL_SEMESTER)) {
            mLayout = new DefaultLayout(getContext());
            // Takes the first semester, in list order, whose begin lies within the range.
            // Recomputing the bounds with zero offsets pins both to that begin, still limited by
            // DATE_MIN and DATE_MAX. If no semester matches, the start stays null.
            for (final BaseSemester semester : mSemesterInfo) {
                mInitialTime = Calendar.getInstance();
                mInitialTime.setTimeInMillis(semester.getBegin());
                if (isInValidityPeriod(mInitialTime) == 0) {
                    getEarliestDateOfValidity(0);
                    getLatestDateOfValidity(0);
                    break;
                } else {
                    mInitialTime = null;
                }
            }
        } else {
            // Unknown or empty intervals get an effectively unbounded range of 150 years each way.
            mLayout = new DefaultLayout(getContext());
            mLatestDateOfValidity = Calendar.getInstance();
            mLatestDateOfValidity.add(Calendar.YEAR, 150);
            mEarliestDateOfValidity = Calendar.getInstance();
            mEarliestDateOfValidity.add(Calendar.YEAR, -150);
        }

    }

    public String getInterval() {
        return mInterval;
    }

    /**
     * Return the raw offsets from the map, 0 when the keys were absent, unaffected by the weekday,
     * semester and limit trimming.
     */
    public int getRawDaysInPast() {
        return daysInPast;
    }

    public int getRawDaysInFuture() {
        return daysInFuture;
    }

}
