package de.rendavia.mticket.view.dateslider.labeler;

/**
 * One month per unit, labelled with month and year.
 */
public class MonthYearLabeler extends MonthLabeler {

    public MonthYearLabeler(String formatString) {
        super(formatString);
    }
}
