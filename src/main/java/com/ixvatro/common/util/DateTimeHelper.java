package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stamps (milliseconds) from and to the EFA's date and time texts and the texts the screens show.
 */
public class DateTimeHelper {

	public static final String DEFAULT_TIME_FORMAT = "HH:mm";
	public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";

	/**
	 * The server's clock: the local clock corrected by the difference that the last trip response
	 * reported (global "ServerTimeDifference", local minus server in ms).
	 */
	public static long now() {
		long now = System.currentTimeMillis();
		try {
			Object diff = GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
			if (diff instanceof Number)
				now -= ((Number) diff).longValue();
		} catch (Exception e) {
			// no difference known
		}
		return now;
	}

	/**
	 * @param date yyyyMMdd
	 * @param time HHmm
	 * @return the local stamp, or -1 when either is missing or malformed
	 */
	public static long getStamp(String date, String time) {
		if (date == null || time == null)
			return -1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMANY);
			sdf.setLenient(false);
			return sdf.parse(date.trim() + pad4(time.trim())).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * @param date yyyyMMdd as a number, e.g. 20240131
	 * @param time HHmm as a number, e.g. 905 for 09:05
	 */
	public static long getStamp(int date, int time) {
		return getStamp(String.valueOf(date), String.valueOf(time));
	}

	private static String pad4(String time) {
		while (time.length() < 4)
			time = "0" + time;
		return time;
	}

	public static String getTimeString(long stamp, String format) {
		return format(stamp, format != null ? format : DEFAULT_TIME_FORMAT);
	}

	/**
	 * With includeDateIfNotToday the date is put before the time when the stamp is not today.
	 */
	public static String getTimeString(long stamp, boolean includeDateIfNotToday, String format) {
		String time = getTimeString(stamp, format);
		if (includeDateIfNotToday && !isToday(stamp))
			return getDateString(stamp, null) + " " + time;
		return time;
	}

	public static String getDateString(long stamp, String format) {
		return format(stamp, format != null ? format : DEFAULT_DATE_FORMAT);
	}

	/**
	 * With relative, today and tomorrow are named ("Heute", "Morgen") instead of their date.
	 */
	public static String getDateString(long stamp, String format, boolean relative) {
		if (relative) {
			if (isToday(stamp))
				return I18n.get("Today");
			if (isToday(stamp - 24L * 60 * 60 * 1000))
				return I18n.get("Tomorrow");
		}
		return getDateString(stamp, format);
	}

	/**
	 * Time, preceded by the date when the stamp is not today.
	 */
	public static String getTimeAndOptionalDateString(long stamp) {
		return getTimeString(stamp, true, null);
	}

	/**
	 * Duration between two stamps as hours and minutes, "H:mm", e.g. 65 minutes give "1:05";
	 * withUnit appends " h".
	 */
	public static String getDurationString(long start, long end, boolean withUnit) {
		long minutes = Math.max(0, (end - start) / 60000);
		String s = (minutes / 60) + ":" + (minutes % 60 < 10 ? "0" : "") + (minutes % 60);
		return withUnit ? s + " " + I18n.get("Hours") : s;
	}

	/**
	 * Date and time in the given locale's medium/short style; withWeekday puts the short weekday
	 * first.
	 */
	public static String getLocalizedDateTime(Date date, Locale locale, boolean withWeekday) {
		if (locale == null)
			locale = Locale.getDefault();
		String s = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date);
		if (withWeekday)
			s = new SimpleDateFormat("EE", locale).format(date) + ", " + s;
		return s;
	}

	/**
	 * "Abfahrt"/"Ankunft" followed by weekday, date and time, e.g. "Abfahrt: Mi, 31.01.2024 09:05".
	 */
	public static String getDepartureArrivalDateTime(Date date, boolean isArrival) {
		String label = I18n.get(isArrival ? "Arrival" : "Departure");
		return label + ": " + new SimpleDateFormat("EE, " + DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT, Locale.GERMANY).format(date);
	}

	private static boolean isToday(long stamp) {
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(now());
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(stamp);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static String format(long stamp, String format) {
		return new SimpleDateFormat(format, Locale.GERMANY).format(new Date(stamp));
	}
}
