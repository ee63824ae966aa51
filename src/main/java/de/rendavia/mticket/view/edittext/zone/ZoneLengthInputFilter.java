package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;

/**
 * Keeps a zone entry at most the given number of characters long.
 */
public class ZoneLengthInputFilter extends InputFilter.LengthFilter {

    public ZoneLengthInputFilter(int maxLength) {
        super(maxLength);
    }
}
