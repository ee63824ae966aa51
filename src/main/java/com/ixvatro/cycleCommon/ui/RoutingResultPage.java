package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.efa.basic.Trip;

/**
 * Page with the trips that the routing controller calculated; a subclass lays them out in
 * initUI and tells the listener which one the user picked.
 */
public abstract class RoutingResultPage extends LinearLayout {

	public interface RoutingResultPageListener {
		void onTripSelected(Trip trip);
	}

	protected RoutingController routingController = null;
	protected RoutingResultPageListener listener = null;

	public RoutingResultPage(Context context) {
		super(context);
	}

	public RoutingResultPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(RoutingResultPageListener listener) {
		this.listener = listener;
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}

	/**
	 * Shows the controller's calculated trips.
	 */
	public abstract void initUI();
}
