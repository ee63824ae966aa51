/*
 * Opens a TimePickerDialogWithWheel in a Robolectric activity and sets it to tomorrow at 08:05 as
 * an arrival time. It then presses OK and checks what the listener received and that the dialog
 * closed.
 */
package com.ixvatro.common.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ixvatro.common.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The routing tab's date and time rest on this: the wheels show the time given to init, and OK
 * hands that time and the kind (departure or arrival) to the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimePickerDialogWithWheelTest {

	private Long selected = null;
	private boolean selectedArrival = false;

	@Test
	public void okHandsOnTheTimeOfTheWheels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 8);
		tomorrow.set(Calendar.MINUTE, 5);
		tomorrow.set(Calendar.SECOND, 0);
		// Seconds and milliseconds are set to 0, so the expected value carries nothing finer than
		// the minute.
		tomorrow.set(Calendar.MILLISECOND, 0);

		// init below replaces the time and flag given here; the test checks only the values passed
		// to init.
		TimePickerDialogWithWheel dialog = new TimePickerDialogWithWheel(activity, Long.valueOf(System.currentTimeMillis()), false);
		dialog.setListener(new TimePickerDialog.TimePickerDialogListener() {
			@Override
			public void onTimePickerDialogTimeSelected(Long milliseconds, boolean isArrival) {
				selected = milliseconds;
				selectedArrival = isArrival;
			}

			@Override
			public void onTimePickerDialogNowSelected() {
			}
		});
		// true marks an arrival and must reach the listener as isArrival.
		dialog.init(Long.valueOf(tomorrow.getTimeInMillis()), true);
		dialog.show();
		dialog.findViewById(R.id.routingui_time_picker_ok).performClick();

		assertEquals(Long.valueOf(tomorrow.getTimeInMillis()), selected);
		assertTrue(selectedArrival);
		assertFalse(dialog.isShowing());
	}
}
