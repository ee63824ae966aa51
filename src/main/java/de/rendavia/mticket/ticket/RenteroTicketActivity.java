/*
 * Shows one ticket full screen in portrait, as a header and a swipeable pager built from the
 * ticket and its template, both looked up by the id passed in the launching intent. showTicket
 * checks that the ticket and its template exist before it starts the screen, and onCreate reads
 * the id back from the extras. A Timer fires one second after the ticket's warn timestamp, and its
 * task hops to the UI thread. There the screen either closes, because the ticket has expired, or
 * rebuilds the header and pager and arms the next timer. onResume shows a dialog whose button
 * closes the screen when the ticket has already expired.
 */
package de.rendavia.mticket.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketTemplatePeer;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RenteroTicketActivity extends Activity {

	private static final String TAG = RenteroTicketActivity.class
			.getSimpleName();

	/**
	 * Intent extra key that carries the ticket id from showTicket to getTicketIdFromExtras.
	 */
	public static final String TICKET_ID = "ticket";

	private BaseTicket mTicket;
	private BaseTicketTemplate mTemplate;

	private TicketHeaderView mHeader;
	private TicketPager mPager;
	/**
	 * Holds the one pending refresh; initTimer replaces it on each tick and onDestroy cancels it.
	 */
	private Timer mTimer;

	public static void showTicket(Context context, String ticketId) throws TicketNotFoundException {

		BaseTicket ticket = TicketPeer.getTicketById(context, ticketId);

		// Rejecting a missing ticket here lets callers handle TicketNotFoundException, since
		// onCreate uses the ticket and template without checks.
		if (ticket == null || !ticket.hasTemplate()) {
			throw new TicketNotFoundException(ticketId);
		}
		Intent intent = new Intent(context, RenteroTicketActivity.class);
		// Required because the given context need not be an Activity, and starting an activity
		// from a non-Activity context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TICKET_ID, ticketId);
		context.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// up its attributes, such as the navigation text color read by the fallback header.
		setTheme(BackendManager.getActiveThemeId(this));
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.rentero_ticket_activity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null
				&& getActionBar().isShowing()) {
			LogCat.v(TAG, "API " + Build.VERSION.SDK_INT + " and ActionBar isShowing. setDisplayHomeAsUpEnabled now");
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}

		String ticketId = getTicketIdFromExtras();
		mTicket = TicketPeer.getTicketById(getApplicationContext(), ticketId);
		mTemplate = TicketTemplatePeer.getTemplate(getApplicationContext(), ticketId);

		mHeader = (TicketHeaderView) findViewById(R.id.rentero_ticket_header);
		mHeader.configure(mTicket, mTemplate);

		mPager = (TicketPager) findViewById(R.id.rentero_ticket_pager);
		mPager.configure(mTicket, mTemplate);

		// Runs after the header and pager are configured, since the refresh it schedules rebuilds
		// both.
		initTimer();

	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Covers a ticket that expired while the screen was away; initTimer schedules nothing for
		// an expired ticket, so no tick would close the screen.
		if (mTicket.isExpired(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ticket_expired).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onDestroy() {
		// The next refresh would rebuild the views of a closed screen.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on the UI thread because it touches views; an expired ticket closes the screen,
	 * otherwise the header and pager are rebuilt for the new state and the next tick is scheduled.
	 */
	private Runnable configChanger = new Runnable() {
		public void run() {
			if (mTicket.isExpired(RenteroTicketActivity.this)) { 
				finish();

			} else {
				mHeader.infalteAreaViews();
				mPager.configure(mTicket, mTemplate);
				initTimer();
			}
		}

	};
	
	protected void initTimer() {
		// An expired ticket gets no timer, so the chain of refreshes ends at expiry.
		if (!mTicket.isExpired(this)) {
			LogCat.v(TAG, "WarnTime: " + mTemplate.getHeader().getWarnTime());
			long warnTimeStamp = mTicket.getTimerTimestamp(this, mTemplate.getHeader().getWarnTime());

			// The task runs one second after the timestamp computed for the warn time; e.g. a
			// timestamp of 60000 ms schedules it at 61000 ms.
			warnTimeStamp += 1000;
			final Date changeDate = new Date(warnTimeStamp);
			LogCat.v(TAG, "initTimer() next changeDate: " + changeDate.toLocaleString());
			// the timer of the previous tick has run its task, and its thread ends with it
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					changeConfiguration();
				}
			}, changeDate);
		}
	}
	
	private void changeConfiguration() {
		// A TimerTask runs on the Timer's own thread, so the view work is posted to the UI thread.
		runOnUiThread(configChanger);
	}

	public static class TicketNotFoundException extends Exception {

		private static final long serialVersionUID = 6103082174975999362L;

		TicketNotFoundException(String ticketId) {
			super("Ticket with id " + ticketId + " does not exist or has no template");
		}

	}

	/**
	 * Throws when the launching intent lacks the ticket extra; showTicket always sets it.
	 */
	public String getTicketIdFromExtras() {
		Bundle extras = getIntent().getExtras();

		if (!extras.containsKey(TICKET_ID)) {
			throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
		}

		return extras.getString(TICKET_ID);
	}
}
