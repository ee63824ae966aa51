package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a zone's input type into the entry: letters, digits, or both.
 */
public class ZoneTypeInputFilter implements InputFilter {

    private final ZoneEditText.ZoneInputType mType;

    public ZoneTypeInputFilter(ZoneEditText.ZoneInputType type) {
        mType = type;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean letter = Character.isLetter(c);
            boolean digit = Character.isDigit(c);
            if (mType == ZoneEditText.ZoneInputType.LETTERS ? letter
                    : mType == ZoneEditText.ZoneInputType.NUMERIC ? digit : letter || digit) {
                kept.append(c);
            }
        }
        // null keeps the source unchanged
        return kept.length() == end - start ? null : kept;
    }
}
