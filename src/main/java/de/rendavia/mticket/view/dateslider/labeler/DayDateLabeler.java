/*
 * Steps and labels slider units of one calendar day, each starting at midnight.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * One day per unit.
 */
public class DayDateLabeler extends Labeler {

    public DayDateLabeler(String formatString) {
        super(formatString, Calendar.DATE, 1);
    }
}
