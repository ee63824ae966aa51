package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * One week per unit, from Monday, labelled with its first day.
 */
public class FirstDayOfWeekLabeler extends Labeler {

    public FirstDayOfWeekLabeler(String formatString) {
        super(formatString, Calendar.DATE, 7);
    }

    @Override
    protected void truncate(Calendar c) {
        // DAY_OF_WEEK runs from Sunday = 1, so Monday gives 0 days back and Sunday 6.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
