package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixvatro.common.util.DateTimeHelper;

import java.util.Calendar;

/**
 * The time picker with three wheels: the day (today and the following days, named "Heute",
 * "Morgen", then by weekday and date), the hour and the minute.
 */
public class TimePickerDialogWithWheel extends TimePickerDialog {

	private static final int DAYS = 60;

	// Set from the super constructor (createPickers), so without initialisers.
	private NumberPicker dayWheel;
	private NumberPicker hourWheel;
	private NumberPicker minuteWheel;
	private Calendar firstDay;

	public TimePickerDialogWithWheel(Context context, Long milliseconds, boolean isArrival) {
		super(context, milliseconds, isArrival);
	}

	@Override
	protected View createPickers(ViewGroup container) {
		LinearLayout wheels = new LinearLayout(getContext());
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		dayWheel = addWheel(wheels, 0, DAYS - 1, 2);
		// The days do not go round: the last one is not before today.
		dayWheel.setWrapSelectorWheel(false);
		hourWheel = addWheel(wheels, 0, 23, 1);
		minuteWheel = addWheel(wheels, 0, 59, 1);
		hourWheel.setFormatter(TWO_DIGITS);
		minuteWheel.setFormatter(TWO_DIGITS);
		return wheels;
	}

	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	private NumberPicker addWheel(LinearLayout wheels, int min, int max, int weight) {
		NumberPicker wheel = new NumberPicker(getContext());
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		return wheel;
	}

	/**
	 * The day wheel starts at today; a time before today or after the last day shows the nearest
	 * day.
	 */
	@Override
	protected void showTime(Calendar cal) {
		firstDay = Calendar.getInstance();
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		firstDay.set(Calendar.MILLISECOND, 0);
		String[] dayNames = new String[DAYS];
		Calendar day = (Calendar) firstDay.clone();
		int dayIndex = 0;
		for (int i = 0; i < DAYS; i++) {
			dayNames[i] = DateTimeHelper.getDateString(day.getTimeInMillis(), "EE, dd.MM.", true);
			if (!cal.before(day))
				dayIndex = i;
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		dayWheel.setDisplayedValues(dayNames);
		dayWheel.setValue(dayIndex);
		hourWheel.setValue(cal.get(Calendar.HOUR_OF_DAY));
		minuteWheel.setValue(cal.get(Calendar.MINUTE));
	}

	@Override
	protected long getSelectedTime() {
		Calendar cal = (Calendar) firstDay.clone();
		cal.add(Calendar.DAY_OF_MONTH, dayWheel.getValue());
		cal.set(Calendar.HOUR_OF_DAY, hourWheel.getValue());
		cal.set(Calendar.MINUTE, minuteWheel.getValue());
		return cal.getTimeInMillis();
	}
}
