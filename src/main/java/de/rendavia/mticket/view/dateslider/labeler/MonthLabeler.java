/*
 * Slider units of one calendar month, each starting at midnight on day one.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * One month per unit.
 */
public class MonthLabeler extends Labeler {

    public MonthLabeler(String formatString) {
        super(formatString, Calendar.MONTH, 1);
    }
}
