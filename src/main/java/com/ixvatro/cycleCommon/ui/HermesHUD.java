package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.NoiseMaker;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.TurnInstruction;

/**
 * Status line of the map while the navigation (Hermes) runs: on the route, the next turn, off the
 * route (with the distance to it), or at the destination. The map controller shows it and
 * registers it as a Hermes listener; the messages may come from other threads.
 */
public class HermesHUD extends TextView implements HermesListener {

	private boolean offTrack = false;
	private boolean arrived = false;
	/** Distances to the route of the last position and of the one before, -1 before any. */
	private double lastDistance = -1;
	private double previousDistance = -1;
	/**
	 * Distance of the last position before the route was left: Hermes counted it as on the route,
	 * so a position at most this far away is back on it.
	 */
	private double backOnRouteDistance = 0;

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

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void onSomethingHappened(MessageHeaders msg, Object... data) {
		if (msg == MessageHeaders.TURNED_ON) {
			offTrack = false;
			arrived = false;
			lastDistance = -1;
			previousDistance = -1;
			show(getContext().getString(R.string.routingui_hermes_running));
		}
		else if (msg == MessageHeaders.DESTINATION_REACHED) {
			arrived = true;
			show(getContext().getString(R.string.routingui_hermes_destination_reached));
		}
		else if (arrived) {
			return;
		}
		else if (msg == MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED) {
			double distance = ((TwoReturnValues<?, Double>) data[0]).secondValue;
			previousDistance = lastDistance;
			lastDistance = distance;
			if (offTrack && distance <= backOnRouteDistance) {
				offTrack = false;
				show(getContext().getString(R.string.routingui_hermes_running));
			}
			else if (offTrack) {
				showOffTrack(distance);
			}
		}
		else if (msg == MessageHeaders.NEXT_TURN) {
			show(NoiseMaker.nextTurn(getContext(), (Double) data[0], (TurnInstruction) data[1]));
		}
		else if (msg == MessageHeaders.STATUS_OFF_TRACK) {
			// Sent right after the message of the same position, so the one before was on the route.
			offTrack = true;
			backOnRouteDistance = Math.max(previousDistance, 0);
			showOffTrack((Double) data[0]);
		}
	}

	private void showOffTrack(double distance) {
		show(getContext().getString(R.string.routingui_hermes_off_track).replace("$METRES$", String.valueOf(Math.round(distance))));
	}

	private void show(final String text) {
		post(new Runnable() {
			@Override
			public void run() {
				setText(text);
			}
		});
	}
}
