/*
 * Steps and labels slider units of one hour, each starting at minute zero.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * One hour per unit.
 */
public class HourLabeler extends Labeler {

    public HourLabeler(String formatString) {
        super(formatString, Calendar.HOUR_OF_DAY, 1);
    }
}
