package de.rendavia.mticket.view.dateslider.labeler;

import de.rendavia.mticket.view.dateslider.TimeObject;

import java.util.Calendar;

/**
 * Cuts time into the units of one slider of the date slider (years, months, days, ...) and labels
 * them with a java.util.Formatter pattern applied to the unit's start. Subclasses are loaded by
 * name, through their constructor with the pattern.
 */
public abstract class Labeler {

    private final String mFormatString;
    private final int mField;
    private int mAmount;

    /**
     * @param field  the Calendar field that one unit steps
     * @param amount how much of it one unit is
     */
    protected Labeler(String formatString, int field, int amount) {
        mFormatString = formatString;
        mField = field;
        mAmount = amount;
    }

    /** Whether a unit is one calendar day. */
    public boolean isDayUnit() {
        return mField == Calendar.DATE && mAmount == 1;
    }

    /** Sets how many minutes one unit is, for the labelers that step minutes. */
    public void setMinuteInterval(int minutes) {
        if (mField == Calendar.MINUTE) {
            mAmount = minutes;
        }
    }

    /** The unit that contains the time. */
    public TimeObject getElem(long time) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        truncate(start);
        Calendar end = (Calendar) start.clone();
        end.add(mField, mAmount);
        return new TimeObject(String.format(mFormatString, start, start, start), start.getTimeInMillis(),
                end.getTimeInMillis() - 1);
    }

    /** The time that lies the given number of units after this one; the smaller fields stay. */
    public long add(long time, int units) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(mField, units * mAmount);
        return c.getTimeInMillis();
    }

    /** Moves the time to the start of its unit. */
    protected void truncate(Calendar c) {
        switch (mField) {
            case Calendar.YEAR:
                c.set(Calendar.MONTH, Calendar.JANUARY);
                // fall through
            case Calendar.MONTH:
                c.set(Calendar.DATE, 1);
                // fall through
            case Calendar.DATE:
                c.set(Calendar.HOUR_OF_DAY, 0);
                // fall through
            case Calendar.HOUR_OF_DAY:
                c.set(Calendar.MINUTE, 0);
                // fall through
            default:
                c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - c.get(Calendar.MINUTE) % (mField == Calendar.MINUTE ? mAmount : 1));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
        }
    }
}
