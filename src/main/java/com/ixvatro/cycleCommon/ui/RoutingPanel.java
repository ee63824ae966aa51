package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.routing.OdvSelectionHandler;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.efa.basic.Odv;

import java.util.Date;
import java.util.List;

/**
 * Input panel of the routing tab: origin, vias, destination, date and time of a trip request. The
 * points that the activity sets are kept in the routing controller and in its history, so that a
 * rebuilt panel shows them again; the listener (the routing activity) hears of the points that the
 * user picks and of the buttons.
 */
public class RoutingPanel extends RelativeLayout implements OdvSelectionHandler {

	public interface RoutingPanelListener {
		void onCalculateButtonClicked(View view);

		void onDateTimeViewClicked(View view);

		void onRoutingHistoryClicked();

		void onDateTimeChanged(long newTime, boolean isArrival);

		void onMotTypeChanged(int mot);

		void onOriginChanged(Odv origin);

		void onDestinationChanged(Odv destination);

		void onViaOdvChanged(int index, Odv odv, int odvMot, long interchangeDuration);

		void onRoutingOptionsChanged(RoutingOptions routingOptions);
	}

	protected RoutingController routingController = null;
	protected RoutingPanelListener listener = null;
	protected TabbedRoutingActivity uiThreadActivity = null;

	public RoutingPanel(Context context) {
		super(context);
	}

	public RoutingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoutingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(RoutingPanelListener listener) {
		this.listener = listener;
	}

	public RoutingController getRoutingController() {
		return routingController;
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}

	public void setUIThreadActivity(TabbedRoutingActivity activity) {
		this.uiThreadActivity = activity;
	}

	/**
	 * Shows the points and the time of the controller's history.
	 */
	public void initUI() {
		fillPanel();
	}

	protected void fillPanel() {
		routingController.fillPanel(uiThreadActivity);
	}

	/**
	 * The panel leaves the screen: open suggestion lists are closed.
	 */
	public void onPause() {
		if (routingController == null)
			return;
		dismissDropDown(routingController.getOriginInput());
		dismissDropDown(routingController.getDestinationInput());
		for (TextView via : routingController.getViaTextViews()) {
			if (via instanceof AutoCompleteTextViewWithIcon)
				dismissDropDown((AutoCompleteTextViewWithIcon) via);
		}
	}

	private void dismissDropDown(AutoCompleteTextViewWithIcon input) {
		if (input != null)
			input.dismissDropDown();
	}

	/**
	 * Called before the trips are calculated: the keyboard is closed.
	 */
	public void onCalculateButtonClicked(View view) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public void setOriginMot(int mot) {
		if (routingController != null)
			routingController.setMot(0, mot);
	}

	public void setOrigin(Odv origin) {
		routingController.setOrigin(origin);
		if (routingController.getRoutingHistory() != null)
			routingController.getRoutingHistory().setOrigin(origin);
		showOdv(routingController.getOriginInput(), origin);
	}

	public void setDestination(Odv destination) {
		routingController.setDestination(destination);
		if (routingController.getRoutingHistory() != null)
			routingController.getRoutingHistory().setDestination(destination);
		showOdv(routingController.getDestinationInput(), destination);
	}

	/**
	 * Adds the vias behind those already entered, by bike and with the default stay.
	 */
	public void setVias(List<Odv> vias) {
		for (Odv via : vias)
			addViaStop(via, 107, -1);
	}

	/**
	 * @param interchangeDuration stay at the via in minutes, -1 for the default
	 */
	public void addViaStop(Odv via, int mot, long interchangeDuration) {
		routingController.addVia(routingController.getNumberOfVias(), via, mot, interchangeDuration);
	}

	/**
	 * Removes all points from the panel and the controller.
	 */
	public void clearPanel() {
		// Vias added later are inserted from index 0 again, in front of the modes and stays left
		// behind, so those are read right by index.
		routingController.getViaStops().clear();
		routingController.getViaTextViews().clear();
		routingController.setOrigin(null);
		routingController.setDestination(null);
		showOdv(routingController.getOriginInput(), null);
		showOdv(routingController.getDestinationInput(), null);
	}

	private void showOdv(AutoCompleteTextViewWithIcon input, Odv odv) {
		if (input != null)
			input.setText(odv == null ? "" : odv.getFullName(), false);
	}

	/**
	 * Shows the requested time in the date and time field of the panel.
	 */
	public void updateTimeDate(Long milliseconds, boolean isArrival) {
		TextView dateTimeView = (TextView) findViewById(R.id.routing_activity_datetime_input);
		if (dateTimeView != null)
			dateTimeView.setText(DateTimeHelper.getDepartureArrivalDateTime(new Date(milliseconds), isArrival));
	}

	/**
	 * The user picked a date and time: the panel stops showing "now".
	 */
	public void userSelectedDate() {
	}

	/**
	 * The user asked for "now" again.
	 */
	public void userSelectedNow() {
	}

	/**
	 * A place was picked for one of the controller's inputs.
	 */
	@Override
	public void onClick(Odv selectedOdv, View view) {
		Odv odv = selectedOdv.copy();
		routingController.addToRecentOdvsProvider(selectedOdv);
		if (view == routingController.getOriginInput()) {
			routingController.setOrigin(odv);
			if (listener != null)
				listener.onOriginChanged(odv);
		}
		else if (view == routingController.getDestinationInput()) {
			routingController.setDestination(odv);
			if (listener != null)
				listener.onDestinationChanged(odv);
		}
		else {
			int index = routingController.getViaTextViews().indexOf(view);
			if (index > -1) {
				routingController.setViaStop(index, odv, false);
				if (listener != null)
					listener.onViaOdvChanged(index, odv, routingController.getViaMot(index), routingController.getInterchangeDuration(index));
			}
		}
	}
}
