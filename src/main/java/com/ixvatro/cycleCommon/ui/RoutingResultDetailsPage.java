package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;

/**
 * Page with the legs of one trip; a subclass lays them out in initUI and tells the listener which
 * leg or stop the user tapped.
 */
public abstract class RoutingResultDetailsPage extends LinearLayout {

	public interface RoutingResultDetailsPageListener {
		/**
		 * @param partialTrip the tapped leg, or null when a stop was tapped
		 * @param odv the place to show on the map
		 */
		void onRoutingResultDetailsPartialTripClicked(PartialTrip partialTrip, Odv odv);
	}

	protected RoutingController routingController = null;
	protected RoutingResultDetailsPageListener listener = null;
	protected CyclePath selectedTrip = null;

	public RoutingResultDetailsPage(Context context) {
		super(context);
	}

	public RoutingResultDetailsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}

	public void setListener(RoutingResultDetailsPageListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the legs of the trip (the routing controller must be set before).
	 */
	public void setSelectedTrip(CyclePath selectedTrip) {
		this.selectedTrip = selectedTrip;
		initUI();
	}

	protected abstract void initUI();
}
