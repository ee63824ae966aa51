/*
 * Slider units of one year, each starting at midnight on the first of January.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * One year per unit.
 */
public class YearLabeler extends Labeler {

    public YearLabeler(String formatString) {
        super(formatString, Calendar.YEAR, 1);
    }
}
