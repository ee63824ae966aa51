package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.cycleCommon.R;

/**
 * Status line of the map while the navigation (Hermes) runs: running, off the route, or at the
 * destination. The map controller shows it and registers it as a Hermes listener; the messages may
 * come from other threads.
 */
public class HermesHUD extends TextView implements HermesListener {

	public HermesHUD(Context context) {
		super(context);
		init();
	}

	public HermesHUD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HermesHUD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		int padding = (int) getResources().getDimension(R.dimen.container_margin);
		setPadding(padding, padding, padding, padding);
		setBackgroundResource(R.color.actionbar_background);
		setTextColor(getResources().getColor(R.color.actionbar_action_textcolor, null));
		setText(R.string.routingui_hermes_running);
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		final int text;
		if (msg == MessageHeaders.STATUS_OFF_TRACK)
			text = R.string.hermes_off_track;
		else if (msg == MessageHeaders.DESTINATION_REACHED)
			text = R.string.routingui_hermes_destination_reached;
		else if (msg == MessageHeaders.TURNED_ON || msg == MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)
			text = R.string.routingui_hermes_running;
		else
			return;
		post(new Runnable() {
			@Override
			public void run() {
				setText(text);
			}
		});
	}
}
