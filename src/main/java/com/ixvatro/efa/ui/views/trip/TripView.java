/*
 * Shows a one-line summary of a public transport trip inside a FrameLayout: times with delays, a
 * date when it differs from the requested date, line icons, a realtime-departures hint, a
 * disruption hint and the first ticket's fare. init inflates a layout and resolves each child view
 * by its resource name, so a layout may leave any of them out; fields for missing views stay null
 * and refreshView skips them. setTrip stores the trip and calls refreshView, which fills every
 * resolved view and finally hands the view to an optional description builder. Touch events tint
 * the background while the finger is down.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

public class TripView extends FrameLayout {

	/**
	 * Stays null until setTrip is called; refreshView draws nothing while it is null.
	 */
	private Trip trip = null;
	private String displayType;
	private FlowLayout lineList = null;
	private TextView duration;
	private TextView date;
	private LinearLayout dateGroup;
	private TextView departureTime;
	private TextView departureDelay;
	private TextView arrivalTime;
	private TextView arrivalDelay;
	private TextView ticketInfo;
	private LinearLayout additionalInfos;
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesText;
	
	private TextView tripDescription;
	/**
	 * When null, refreshView never touches tripDescription, so the description keeps whatever the
	 * layout defines.
	 */
	private TripViewIndivilualizationBuilder descriptionBuilder = null;
	
	/**
	 * Public and not final, so changing it affects every TripView; line names of this length or
	 * longer are cut, e.g. with 3 "U123" becomes "U12" and "S12" stays "S12".
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 3; // Longtext descriptions should be cut
	
	/**
	 * Cycle legs and legs without a line name get an empty label, but the icon is still looked up
	 * from the raw line name, the line's net and the mot, so pt.getLine() must not be null.
	 */
	private void addPtToLineList(PartialTrip pt) {
		String lineName = "";
		if (pt.getLineName() != null && !pt.isCycleTrip()) {

			// Line names that are too long are cut to MAX_MOT_DESCRIPTION_LENGTH characters
			if (pt.getLineName().length() < MAX_MOT_DESCRIPTION_LENGTH) {
				lineName = pt.getLineName();
			} else {
				lineName = pt.getLineName().substring(0, MAX_MOT_DESCRIPTION_LENGTH);
			}
		} 

		ImageWithNameView lv = new ImageWithNameView(getContext());
		lv.setLine(ImageHelper.getLineIcon(getContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot()), lineName);
		lineList.addView(lv);
	}

	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);
	}
	
	/**
	 * Lets callers pass another layout; because children are looked up by name, that layout may
	 * contain any subset of the expected ids.
	 */
	public TripView(Context context, int tripViewLayoutID) {
		super(context);
		init(tripViewLayoutID);
	}
	
	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_view);
	}

	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_view);
	}
	
	public Trip getTrip() {
		return trip;
	}
	
	/**
	 * Removing all views first means a repeated call replaces the inflated content instead of
	 * stacking a second copy.
	 */
	public void init(int layoutID) {
		displayType = AppConfig.getInstance().Trips_DisplayType;
		removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without a parent drops the layout_* attributes of the layout's root element.
        View v =  layoutInflater.inflate(layoutID, null);
        addView( v );
        
    	// getIdentifier returns 0 when no id of that name exists, which is why each lookup is
    	// guarded by resID > 0.
    	int resID = getResources().getIdentifier("trip_view_date", "id", getContext().getPackageName());
        if (resID > 0) date = (TextView)v.findViewById(resID);

    	resID = getResources().getIdentifier("trip_date_group", "id", getContext().getPackageName());
        if (resID > 0) dateGroup = (LinearLayout)v.findViewById(resID);

    	resID = getResources().getIdentifier("trip_view_departure_time", "id", getContext().getPackageName());
        if (resID > 0) departureTime = (TextView)v.findViewById(resID);
        
    	resID = getResources().getIdentifier("trip_view_departure_delay", "id", getContext().getPackageName());
        if (resID > 0) departureDelay = (TextView)v.findViewById(resID);

        resID = getResources().getIdentifier("trip_view_arrival_time", "id", getContext().getPackageName());
        if (resID > 0) arrivalTime = (TextView)v.findViewById(resID);

        resID = getResources().getIdentifier("trip_view_arrival_delay", "id", getContext().getPackageName());
        if (resID > 0) arrivalDelay = (TextView)v.findViewById(resID);
        
        resID = getResources().getIdentifier("trip_view_duration", "id", getContext().getPackageName());
        if (resID > 0) duration = (TextView)v.findViewById(resID);
        
    	resID = getResources().getIdentifier("trip_view_lines_group", "id", getContext().getPackageName());
        if (resID > 0) lineList = (FlowLayout)v.findViewById(resID);

    	resID = getResources().getIdentifier("trip_description", "id", getContext().getPackageName());
        if (resID > 0) tripDescription = (TextView)v.findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_available_group", "id", getContext().getPackageName());
        // These three lookups search from this view rather than from v; v is the only child, so
        // the same subtree is searched.
        if (resID > 0) realtimeDeparturesGroup = (LinearLayout)findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
        if (resID > 0) realtimeDeparturesIcon = (ImageView)findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
        if (resID > 0) realtimeDeparturesText = (TextView)findViewById(resID);
        
    	resID = getResources().getIdentifier("trip_view_additional_infos_group", "id", getContext().getPackageName());
        if (resID > 0) additionalInfos = (LinearLayout)v.findViewById(resID);

        resID = getResources().getIdentifier("trip_view_ticket", "id", getContext().getPackageName());
        if (resID > 0) ticketInfo = (TextView)v.findViewById(resID);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_DOWN and ACTION_MOVE keep the highlight; UP, CANCEL and every other action
		// clear it.
		if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
		{
			setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			// Translucent grey with alpha 0x44 over the row while pressed.
			setBackgroundColor(0x44888888);
		}
		
        postInvalidate();
		
		return super.onTouchEvent(event);
	}
	

	/**
	 * With a null trip every view keeps its previous content; only a layout pass is requested.
	 */
	private void refreshView() {
		if (trip != null) {
			
			if (dateGroup != null) {
				// The requested date falls back to the current time when the global "DateTime"
				// value is missing or not positive; both dates are compared as formatted strings,
				// so the group only appears when the trip departs on another day in that format.
				// date must exist whenever dateGroup does.
				Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (requestedTime == null || requestedTime <= 0) {
					requestedTime = System.currentTimeMillis();
				}
				String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat), false);  
				String tripDate = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.dateformat), false);
				
				if (!requestedDate.equals(tripDate)) {
					dateGroup.setVisibility(View.VISIBLE);
					
					date.setText(tripDate);
				} else {
					dateGroup.setVisibility(View.GONE);
				}
				
			}
			
			if (departureTime != null) {
				String time = DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));
				// Display types starting with "DelayOnly" show the planned time and leave the
				// deviation to the delay field; all others show the realtime time.
				if (displayType != null && displayType.startsWith("DelayOnly")) {
					time = DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat));
				}
				departureTime.setText(time);
			}
			
			if (departureDelay != null) {
				// Requires at least one partial trip. The delay is in whole minutes, truncated
				// toward zero: 150000 ms late gives "+2" in red, 90000 ms early gives "-1" in
				// green, and 0 gives "+0" in green.
				PartialTrip first = trip.getPartialTrip(0);
				if (first.isRealtimeMonitored()) {
					int delay = (int)((trip.getOrigin().getRealTime() - trip.getOrigin().getPlannedTime()) / 60000L);
					String delayStr = "";
					if (delay >= 0) {
						delayStr = "+" + delay;
					} else {
						delayStr = delay + "";
					}
					
					int i = delay <= 0 ? 0xFF00AA00 : 0xFFFF0000;
					departureDelay.setTextColor(i);
					departureDelay.setText(delayStr);
				} else {
					departureDelay.setText("");
				}
			}

			if (arrivalTime != null) {
				String time = DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));
				if (displayType != null && displayType.startsWith("DelayOnly")) {
					time = DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat));
				}
				arrivalTime.setText(time);
			}

			if (arrivalDelay != null) {
				// Uses the last partial trip and the destination, formatted the same way as the
				// departure delay.
				PartialTrip last = trip.getPartialTrip(trip.getPartialTripCount()-1);
				if (last.isRealtimeMonitored()) {
					int delay = (int)((trip.getDestination().getRealTime() - trip.getDestination().getPlannedTime()) / 60000L);
					String delayStr = "";
					if (delay >= 0) {
						delayStr = "+" + delay;
					} else {
						delayStr = delay + "";
					}
					
					int i = delay <= 0 ? 0xFF00AA00 : 0xFFFF0000;
					arrivalDelay.setTextColor(i);
					arrivalDelay.setText(delayStr); 
				} else {
					arrivalDelay.setText("");
				}
			}

			if (duration != null) {
				// Duration is taken from realtime stamps, so it includes delays even in a
				// DelayOnly display.
				String d = DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp(), false);
				duration.setText("(" + d + ")");
			}

			if (lineList != null) {
				lineList.removeAllViews();
				
				
				// Right-to-left layouts list legs in reverse order and hide every leg with mot 96
				// to 99. Left-to-right layouts hide 96 to 99 only for inner legs; the first and
				// last legs hide just 96 to 98, so mot 99 appears at the ends: in a three-leg trip
				// it shows at index 0 but not at index 1.
				if (AppConfig.getInstance().Layout_RTL) {
					for (int i=trip.getPartialTripCount()-1; i>= 0;i--) {
						PartialTrip pt = trip.getPartialTrip(i);
						if ((pt.getMot() >= 96) && (pt.getMot() <= 99)) { // not shown in the line list
						} else {
							addPtToLineList(pt);
						}
					}
				} else {
				for (int i=0; i<trip.getPartialTripCount(); i++) {
					PartialTrip pt = trip.getPartialTrip(i);
					
					int maxMOT = 99;
					if (i==0 || (i == trip.getPartialTripCount()-1)) maxMOT = 98;
					
					if ((pt.getMot() >= 96) && (pt.getMot() <= maxMOT)) { // not shown in the line list
					} else {
						addPtToLineList(pt);
					}
				}
				}
				
				
			}
			
			// The icon and text views are assumed present whenever the group is.
			if (realtimeDeparturesGroup != null) {
				if (trip.hasNextRealtimeDepartures()) {
					realtimeDeparturesGroup.setVisibility(View.VISIBLE);
					Bitmap bm = ImageHelper.getBitmap(getContext(), "realtime_departures");
					realtimeDeparturesIcon.setImageBitmap(bm);

					realtimeDeparturesText.setText(I18n.get("NextDeparturesAvailable"));
				} else {
					realtimeDeparturesGroup.setVisibility(View.GONE);
				}
			}
			
			if (additionalInfos != null) {
				additionalInfos.removeAllViews();
				
				boolean hideNotifications = AppConfig.getInstance().TripOverview_HideNotifications;
			
			
				// The hint needs the config flag off and either a note at or above the minimum
				// alert priority or a report.
				if (!hideNotifications && (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports())) {
					Bitmap b = null;
					Note n = trip.getMostImportantNote();
					// Icon choice falls back from a priority-specific bitmap to a generic
					// disruption bitmap to the realtime notify bitmap; the result can still be
					// null.
					if (n != null && n.getPriority() != null) b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());
					if (b == null) {
						b = ImageHelper.getBitmap(getContext(), "network_disruption");
						if (b == null)  b = ImageHelper.getBitmap(getContext(), "realtime_notify");
					}
					String hintsAvailableText = I18n.get("HintsAvailableWarning");

					ImageWithNameView iv = new ImageWithNameView(getContext());
					iv.setLine(b, hintsAvailableText);

					additionalInfos.addView(iv);
					
				}
			}
			
			if (ticketInfo != null) {
				// Made visible first because a previous trip may have hidden it.
				ticketInfo.setVisibility(View.VISIBLE);
				if (trip.getTickets().size() > 0) {
					// Only the first ticket is shown.
					Ticket ticket = (Ticket) trip.getTickets().get(0);
					if (ticket.getFare() >= 0) {
						if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
							String txt = ticket.getUnits();
							if (txt == null) txt = "";
							// With units "Zone A" the text becomes "Zone A / " followed by the
							// formatted fare; empty or null units leave just the fare.
							if (txt.length() > 0) txt += " / ";
							txt += ticket.getFormattedFare() + "  ";
							ticketInfo.setText(txt);
						} else {
							ticketInfo.setText(ticket.getFormattedFare() + "  ");
						}
						
						if (AppConfig.getInstance().TripView_ShowShoppingCartIcon)
							ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
					} else {
						// A negative fare clears both the text and the compound drawable.
						ticketInfo.setText("");
						ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}					
				} else if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
					ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
					// Reads back the localized string to append the same two trailing spaces used
					// after fares.
					ticketInfo.setText(ticketInfo.getText() + "  ");
					ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_no_shopping_cart, 0);
				} else {
					ticketInfo.setVisibility(View.GONE);
				}
			}
			
			
			if (tripDescription != null && descriptionBuilder != null) {
				// Called last so the builder sees a fully populated view; it receives this
				// TripView and can use setDescription.
				descriptionBuilder.setTripDescription(this);
				
			}

		}
		
		// Text, visibility and child views may have changed size, so a new layout pass is
		// requested.
		requestLayout();
	}
	
	/**
	 * Null or empty text hides the description. Needs a trip_description view in the layout, since
	 * tripDescription is used without a null check.
	 */
	public void setDescription(String text) {
		if (text == null || text.length() == 0) {
			tripDescription.setVisibility(View.GONE);
		} else {
			tripDescription.setText(text);
			tripDescription.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes effect on the next refreshView, so set it before setTrip to apply it to that trip.
	 */
	public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}
	
	
	/**
	 * Every call re-renders all resolved views; passing null clears the reference but leaves the
	 * shown content in place.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
		refreshView();
	}
	
	
	/**
	 * Callback that lets callers fill the description text for each rendered trip.
	 */
	public interface TripViewIndivilualizationBuilder {
		public void setTripDescription(View v);
	}

}
