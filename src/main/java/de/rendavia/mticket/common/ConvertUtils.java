/*
 * Static conversion helpers: epoch milliseconds to and from Calendar and formatted text,
 * collections to and from JSON through Gson, bytes to lowercase hex, and URL query strings to a
 * map. Each method works on its own and keeps no state apart from the constant hex digit table,
 * and a new Gson instance is built on every call.
 */
package de.rendavia.mticket.common;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConvertUtils {

    public static Calendar TimestampToCalendar(final long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    public static String CalendarToString(final Locale l, final String formatString, Calendar... c) {
        return String.format(l, formatString, (Object[]) c);
    }

    /**
     * The array holds paramCount references to the same Calendar because each non-indexed
     * specifier consumes its own argument: "%td.%tm.%tY" needs 3, while "%1$td.%1$tm.%1$tY" needs
     * only 1. Passing too few makes String.format throw.
     */
    public static String TimestampToString(final long time, final String formatString, final int paramCount, final Locale l) {
        final Calendar c = TimestampToCalendar(time);
        final Calendar[] cArr = new Calendar[paramCount];
        for (int i = 0; i < paramCount; i++) {
            cArr[i] = c;
        }
        return CalendarToString(l, formatString, cArr);
    }

    /**
     * Parsing uses an English locale so month and day names do not depend on the device language.
     * On a ParseException the trace is printed and 0 is returned.
     */
    public static long StringToTimeStamp(final String formatString, final String date) {
        long time = 0;
        try {
            final DateFormat formatter = new SimpleDateFormat(formatString, Locale.ENGLISH);
            final Date t = formatter.parse(date);
            time = t.getTime();
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String HashMapToJsonObject(final HashMap<Object, Object> obj) {
        final Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static <T> String ListToJsonArray(final List<T> obj) {
        final Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static <listType> listType JsonArrayToList(final String array, Type listType) {
        final Gson gson = new Gson();
        return gson.fromJson(array, listType);
    }

    final static byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a',
            (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

    public static String ByteArrayToHexString(final byte[] raw) {
        final byte[] hex = new byte[2 * raw.length];
        int index = 0;

        // Masking with 0xFF removes sign extension, so byte 0xAB becomes 171, which gives
        // table[10] 'a' and then table[11] 'b'.
        for (final byte b : raw) {
            final int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }
        String s = null;
        try {
            s = new String(hex, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }
    
    /**
     * Splits on & and then only on the first =, so "a=1&b=x=y&c" yields a=1 and b=x=y while c is
     * dropped. Values are not URL-decoded, and a repeated key keeps its last value.
     */
    public static HashMap<String, String> urlQueryToHashMap(final String query) {
        final HashMap<String, String> tmp = new HashMap<String, String>();
        final String[] params = query.split("&");
        for (final String s : params) {
            final String[] keyValuePairs = s.split("=", 2);
            if (keyValuePairs.length == 2) {
                tmp.put(keyValuePairs[0], keyValuePairs[1]);
            }
        }
        return tmp;
    }
}
