/*
 * A dialog that fills its date and time pickers from a starting time in milliseconds and a
 * departure/arrival choice. The constructor labels the radio buttons, adds the pickers returned by
 * createPickers, wires the Now and OK buttons and then calls init. createPickers assigns the
 * picker fields that showTime and getSelectedTime read, so it must run before init. Both buttons
 * dismiss the dialog before notifying the listener.
 */
package com.ixvatro.common.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;

import java.util.Calendar;

/**
 * Asks for the date and time of a trip request and whether it is the departure or the arrival.
 * "Now" and OK close the dialog and go to the listener.
 */
public class TimePickerDialog extends Dialog {

	public interface TimePickerDialogListener {
		void onTimePickerDialogTimeSelected(Long milliseconds, boolean isArrival);

		void onTimePickerDialogNowSelected();
	}

	private TimePickerDialogListener listener = null;
	private final RadioButton departureButton;
	private final RadioButton arrivalButton;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public TimePickerDialog(Context context, Long milliseconds, boolean isArrival) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routingui_time_picker_dialog);

		departureButton = (RadioButton) findViewById(R.id.routingui_time_picker_departure);
		departureButton.setText(I18n.get("Departure"));
		arrivalButton = (RadioButton) findViewById(R.id.routingui_time_picker_arrival);
		arrivalButton.setText(I18n.get("Arrival"));

		ViewGroup container = (ViewGroup) findViewById(R.id.routingui_time_picker_container);
		// A subclass overriding createPickers must assign datePicker and timePicker, unless it
		// also overrides showTime and getSelectedTime; otherwise init below dereferences null
		// fields.
		container.addView(createPickers(container));

		findViewById(R.id.routingui_time_picker_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onTimePickerDialogNowSelected();
			}
		});
		findViewById(R.id.routingui_time_picker_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onTimePickerDialogTimeSelected(getSelectedTime(), arrivalButton.isChecked());
			}
		});

		init(milliseconds, isArrival);
	}

	public void setListener(TimePickerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the given time and kind.
	 */
	public void init(Long milliseconds, boolean isArrival) {
		// Both buttons are set explicitly, so the pair matches isArrival whatever their previous
		// state.
		arrivalButton.setChecked(isArrival);
		departureButton.setChecked(!isArrival);
		Calendar cal = Calendar.getInstance();
		// The milliseconds argument must not be null, because unboxing it here throws.
		cal.setTimeInMillis(milliseconds);
		showTime(cal);
	}

	/**
	 * Creates the pickers, called once from the constructor.
	 */
	protected View createPickers(ViewGroup container) {
		// attachToRoot is false because the constructor adds the returned view to the container
		// itself.
		View pickers = LayoutInflater.from(getContext()).inflate(R.layout.routingui_time_picker_calendar, container, false);
		datePicker = (DatePicker) pickers.findViewById(R.id.routingui_time_picker_date);
		timePicker = (TimePicker) pickers.findViewById(R.id.routingui_time_picker_time);
		timePicker.setIs24HourView(true);
		return pickers;
	}

	protected void showTime(Calendar cal) {
		// Calendar.MONTH and DatePicker both count months from 0, so the month passes through
		// unchanged.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(cal.get(Calendar.MINUTE));
	}

	/**
	 * @return the picked time in ms
	 */
	protected long getSelectedTime() {
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the seconds and milliseconds, so picking 14:05 yields 14:05:00.000
		// in the default time zone.
		cal.clear();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute());
		return cal.getTimeInMillis();
	}
}
