package com.ixvatro.template;

import android.app.Activity;

/**
 * Base of the screens that show ticketing systems' tickets. The one in front is
 * {@link #currentTicketingActivity}: the systems run their library calls on it and have it
 * rebuilt ({@link #recreateActivity()}) once they are ready.
 */
public class TicketingBaseActivity extends Activity {

	public static TicketingBaseActivity currentTicketingActivity;

	@Override
	protected void onResume() {
		super.onResume();
		currentTicketingActivity = this;
	}

	@Override
	protected void onDestroy() {
		if (currentTicketingActivity == this) {
			currentTicketingActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Builds the screen anew, so that it shows what the systems offer now.
	 */
	public void recreateActivity() {
		recreate();
	}
}
