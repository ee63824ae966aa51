package de.rendavia.mticket.helper;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rentero.mobile.android.mvv.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Formats dates using patterns written as java.util.Formatter conversions, translated to
 * SimpleDateFormat. For example, "%td.%tm.%tY" becomes "dd.MM.yyyy".
 */
public class DateFormatter {

    private static final String TAG = DateFormatter.class.getSimpleName();

    // map for replacing java.util.Formatter date/time conversions with SimpleDateFormat patterns
    private final static Map<String, String> replacements;
    static {
        // No replacement value contains '%', so one substitution can never produce another key;
        // this makes the unspecified HashMap order harmless. An empty replacement, as for %tC and
        // %tN, simply removes that conversion.
        Map<String, String> map_replace = new HashMap<String, String>();
        map_replace.put("%tA", "EEEE"); // Full weekday name
        map_replace.put("%ta", "EEE"); // Abbreviated weekday name
        map_replace.put("%tB", "MMMM"); // Full month name
        map_replace.put("%tb", "MMM"); // Abbreviated month name
        map_replace.put("%th", "MMM"); // Abbreviated month name (same
                                       // as %b)
        map_replace.put("%tC", ""); // Two digit representation of the
                                    // century (year divided by 100,
                                    // truncated to an integer)
        map_replace.put("%td", "dd"); // Two-digit day of the month
        map_replace.put("%te", "d"); // Day of the month, without
                                     // leading zeros
        map_replace.put("%tD", "MM/dd/yy"); // Same as "%m/%d/%y"
        map_replace.put("%tF", "yyyy-MM-dd"); // Same as "%Y-%m-%d" (commonly
                                              // used in database
                                              // datestamps)
        map_replace.put("%tj", "DDD"); // Day of the year, 3 digits with
                                       // leading zeros (001 - 366)
        map_replace.put("%tm", "MM"); // Two digit representation of the
                                      // month
        map_replace.put("%tw", "ww"); // Week number of the current year
        map_replace.put("%tY", "yyyy"); // Four digit representation for the
                                        // year
        map_replace.put("%ty", "yy"); // Two digit representation of the
                                      // year
        map_replace.put("%tH", "HH"); // Two digit representation of the
                                      // hour in 24-hour format
        map_replace.put("%tI", "hh"); // Two digit representation of the
                                      // hour in 12-hour format
        map_replace.put("%tk", "H"); // Hour in 24-hour format, without
                                     // leading zeros
        map_replace.put("%tl", "h"); // Hour in 12-hour format, without
                                     // leading zeros
        map_replace.put("%tM", "mm"); // Two digit representation of the
                                      // minute
        map_replace.put("%tS", "ss"); // Two digit representation of the
                                      // second
        map_replace.put("%tL", "SSS"); // Three digit representation of the
                                       // milliseconds (000-999)
        map_replace.put("%tN", ""); // Nanoseconds, not supported
        // %tp and %Tp both map to 'a'. SimpleDateFormat has no case option for it, so the marker
        // text follows the locale.
        map_replace.put("%tp", "a"); // am or pm marker
        map_replace.put("%Tp", "a"); // Uppercase AM or PM marker
        map_replace.put("%tz", "Z"); // GMT offset (e.g. +0100)
        map_replace.put("%tZ", "z"); // Name of timezone
        map_replace.put("%tR", "HH:mm"); // Time in 24 hour format
        map_replace.put("%tT", "HH:mm:ss"); // Time in 24 hour format
        map_replace.put("%tr", "hh:mm:ss a"); // Time in a.m./p.m.
                                              // format

        replacements = Collections
                .unmodifiableMap(map_replace);
    }

    /**
     * Day.month.year with 24-hour time, used whenever a pattern cannot be turned into a format.
     */
    private static final String FALLBACK_PATTERN = "dd.MM.yyyy HH:mm:ss";

    public static String getReadableDateTime(Context context, Date date, String pattern, Locale locale) {
        // The fallback is built for the same locale as the requested format.
        return getReadableDateTime(context, date, pattern, locale, getFallback(locale));
    }

    /**
     * Converts server side date pattern to clientside readable pattern. This method uses
     * {@link DateFormatter#getSimpleDateFormat(String, Locale, SimpleDateFormat)} to generate a
     * {@link SimpleDateFormat} The given fallback will be used for pattern errors. Use
     * {@link DateFormatter#getReadableDateTime(Context, Date, String, Locale)} if you don't have a fallback.
     * 
     * @param context
     * @param date
     * @param pattern
     * @param locale
     * @param fallback for SimpleDateFormat if anything goes wrong while transforming pattern
     * @return a readable date for the user
     * @see DateFormatter#getReadableDateTime(Context, Date, String, Locale)
     */
    public static String getReadableDateTime(Context context, Date date, String pattern, Locale locale,
            SimpleDateFormat fallback) {

        String formatedDate;
        /*
         * A pattern equal to the 'immediately' text is returned unchanged
         */
        if (pattern == null || !pattern.equals(context.getString(R.string.validity_immediatelty))) {
            try {
                SimpleDateFormat sdf;
                sdf = getSimpleDateFormat(pattern, locale, fallback);
                formatedDate = sdf.format(date);
            } catch (Exception e) {
                // Reached when formatting itself throws, for example when the given fallback is
                // null. A fresh default format is used here, not the given fallback.
                LogCat.e(TAG, e.getMessage());
                /* Use default */
                formatedDate = getFallback(locale).format(date);
            }
        } else {
            formatedDate = pattern;
        }

        return formatedDate;
    }

    /**
     * Transform server date pattern into readable {@link SimpleDateFormat} for clientside.
     * 
     * @param pattern
     * @param locale
     * @param fallback that should be used if anything goes wrong while parsing
     * @return the transformed {@link SimpleDateFormat} or the fallback
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern, Locale locale, SimpleDateFormat fallback) {
        LogCat.v(TAG, "getSimpleDateFormat() input format: " + pattern + " locale: " + locale.toString());
        SimpleDateFormat sdf = null;
        try {
            String java_pattern;
            String input_pattern = pattern;
            // if a placeholder equals a key in the map,
            // it will be replaced with the value of the key
            java_pattern = new String(pattern);
            Iterator<String> iter = replacements.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // The unmodified input is checked, so only conversions written by the caller
                // trigger a replacement.
                if (input_pattern.contains(key)) {
                    // replaceAll treats the key as a regex, but the keys hold only '%' and
                    // letters, so they match literally. Literal text around the conversions
                    // reaches SimpleDateFormat unchanged. Any unquoted letters in that text are
                    // read as pattern letters, or make the constructor throw, which selects the
                    // fallback.
                    java_pattern = java_pattern.replaceAll(key, replacements.get(key));
                }
            }
            LogCat.v(TAG, "getSimpleDateFormat() output format: " + java_pattern);

            sdf = new SimpleDateFormat(java_pattern, locale);
        } catch (Exception e) {
            LogCat.e(TAG, "error: " + e.getMessage());
            /* use fallback for wrong patterns */
            sdf = fallback;
        }

        return sdf;
    }

    /**
     * Gets a fallback SimpleDateFormat with a default FALLBACK_PATTERN.
     * 
     * @param locale
     * @return fallback {@link SimpleDateFormat}
     * @see DateFormatter#FALLBACK_PATTERN
     */
    protected static SimpleDateFormat getFallback(Locale locale) {
        return new SimpleDateFormat(DateFormatter.FALLBACK_PATTERN, locale);
    }
}
