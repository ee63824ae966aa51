package de.rendavia.mticket.view.dateslider.labeler;

/**
 * One month per unit, labelled with its first day.
 */
public class FirstDayOfMonthLabeler extends MonthLabeler {

    public FirstDayOfMonthLabeler(String formatString) {
        super(formatString);
    }
}
