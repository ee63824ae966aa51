package de.rendavia.mticket.view.dateslider.labeler;

import java.util.Calendar;

/**
 * The minutes of the slider's minute interval (1 unless set) per unit.
 */
public class MinuteLabeler extends Labeler {

    public MinuteLabeler(String formatString) {
        super(formatString, Calendar.MINUTE, 1);
    }
}
