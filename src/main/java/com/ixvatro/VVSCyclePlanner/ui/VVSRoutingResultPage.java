/*
 * Lists the calculated trips as tappable summary rows under a header with origin, destination, via
 * stops and request time. initUI first copies the controller's trips into the trips field, moving
 * higher-ranked cycle routes to the front, and then builds one row per trip. addTitleView supplies
 * the "Route N" title, and addDetailsViews supplies distance, times and a strip of mode icons.
 * Tapping a row passes that Trip to the inherited listener's onTripSelected.
 */
package com.ixvatro.VVSCyclePlanner.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.RoutingResultPage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.acra.ErrorReporter;

public class VVSRoutingResultPage extends RoutingResultPage {
	
	/**
	 * Holds the reordered trips that initUI builds, so the row position i matches trips.get(i).
	 * initUI replaces it on every call.
	 */
	private ArrayList<Trip> trips;

	public VVSRoutingResultPage(Context context) {
		super(context);
	}
	
	public VVSRoutingResultPage(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	
	
	@Override
	public void initUI(){
		Odv origin=routingController.getOrigin();
		Odv dest=routingController.getDestination();
		List<Odv> vias=routingController.getViaStops();
		// A history timestamp of -1 means none was stored, so the controller's request date is
		// used instead.
		long time=routingController.getRoutingHistory().getTimestamp();
		if(time == -1)
			time = routingController.getRequestDate().getTime();
		
		String originText = origin.getFullName();
		String destinationText = dest.getFullName();
		
		ArrayList<Trip> tmpTrips=routingController.getCalculatedTrips();
		// a cycle trip with a higher ranked category than the current first trip is moved to the front
		trips=new ArrayList<Trip>();
		// A category's position in this list is its rank; a lower index ranks higher.
		List<String> categories=new ArrayList<String>();
		categories.add("EPIC_ROUTE");
		categories.add("FAST_ROUTE");
		categories.add("COMPETITIVE_ROUTE");
		categories.add("CUSTOM_ROUTE");
		categories.add("USESIGNEDROUTE");
		categories.add("PREFERHIKEPATHTRACKS");
		for(Trip t:tmpTrips){
			boolean added=false;
			// Each cycle trip is compared only with the current first element, so this is not a
			// full sort. Example: input tags COMPETITIVE, CUSTOM, FAST give [COMPETITIVE], then
			// [COMPETITIVE, CUSTOM] since 3<2 fails, then [FAST, COMPETITIVE, CUSTOM] since 1<2.
			if(t.isCycleTrip() && trips.size()>0){
				String tag1=((CyclePath)t).determineRawDescription();
				String tag2=((CyclePath)trips.get(0)).determineRawDescription();
				if(tag1!=null && tag2!=null){
					// indexOf returns -1 for a tag missing from the list, so such a tag counts as
					// ranking above every listed one.
					int index1=categories.indexOf(tag1);
					int index2=categories.indexOf(tag2);
					if(index1<index2){
						trips.add(0, t);
						added=true;
					}
				}
			}
			if(!added)
				trips.add(t);
		}
		
		// When the origin or destination is the current position, the first trip's resolved stop
		// name replaces the generic label. Any exception is reported through the ACRA
		// ErrorReporter, and the header is still built with the names taken from the Odvs.
		try {
			// in case of current position, use the name from the first trip
			if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)
					&& trips != null && trips.size() > 0) {
				originText = trips.get(0).getOrigin().getFullName();
			}
			if (dest.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)
					&& trips != null && trips.size() > 0) {
				destinationText = trips.get(0).getDestination().getFullName();
			}
		}
		catch (Exception e) {
			ErrorReporter.getInstance().handleException(e);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// The arrival flag from the routing history is passed along with the time.
		String date = DateTimeHelper.getDepartureArrivalDateTime(
				cal.getTime(), routingController.getRoutingHistory().isArrival());
		VVSTripHeaderView tripHeaderView = (VVSTripHeaderView)  findViewById(R.id.tabbed_routing_resultpage_header);
		tripHeaderView.setData(originText, destinationText, vias, date);
		LinearLayout.LayoutParams wcmpParams = UIHelper.generateLLParamsWrapContentMatchParent();
		
		LinearLayout container=(LinearLayout) findViewById(R.id.tabbed_routing_resultpage_listview);
		
		int containerMarginHalf = (int) getResources().getDimension(R.dimen.container_margin_half);
		int containerMargin = (int) getResources().getDimension(R.dimen.container_margin);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each row is a horizontal layout holding a trip-type icon, a centre column with title and
		// details, and a right arrow. A separator follows each row.
		for(int i = 0; i < trips.size(); ++i){
			final Trip trip = trips.get(i);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setLayoutParams(llParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundResource(R.drawable.list_item_background);
			ll.setPadding(containerMargin, 
					containerMarginHalf, containerMargin, containerMarginHalf);
			container.addView(ll);
			
			ImageView imgView = new ImageView(getContext());
			imgView.setLayoutParams(wcmpParams);
			ll.addView(imgView);
			if(trip.isCycleTrip())
				imgView.setImageResource(R.drawable.triptype_cycle);
			else
				imgView.setImageResource(R.drawable.triptype_takebikealong);
			
			LinearLayout.LayoutParams centerLLParams = UIHelper.generateLLParamsWrapContentMatchParent();
			centerLLParams.gravity = Gravity.CENTER_VERTICAL;
			// A weight of 1 lets the centre column take all the width left between the two icons.
			centerLLParams.weight = 1;
			centerLLParams.leftMargin = containerMarginHalf;
			LinearLayout centerLL = new LinearLayout(getContext());
			centerLL.setLayoutParams(centerLLParams);
			centerLL.setOrientation(LinearLayout.VERTICAL);
			ll.addView(centerLL);
			

			addTitleView(centerLL, trip, i);
			
			addDetailsViews(centerLL, trip);
			
			LinearLayout.LayoutParams cmCmParams = UIHelper.generateLLParamsWrapContentMatchParent();
			cmCmParams.gravity= Gravity.CENTER;
			
			imgView = new ImageView(getContext());
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			imgView.setLayoutParams(cmCmParams);
			imgView.setImageResource(R.drawable.arrow_right);
			ll.addView(imgView);
			
			ll.setOnClickListener(new OnClickListener(){
				

				@Override
				public void onClick(View v) {
					if(listener!=null)
						listener.onTripSelected(trip);	
				}
				
			});
			
			// Separator
			container.addView(UIHelper.generateSeparatorView(getContext()));
		}
	}
	
	/**
	 * Adds the summary lines for one trip. Cycle trips get one line with length and cycle
	 * duration. Other trips get a line with departure–arrival times, total duration and a strip of
	 * leg icons, plus a bicycle line when part of the trip is cycled.
	 */
	private void addDetailsViews(LinearLayout parent,Trip trip){
		DecimalFormat nf=new DecimalFormat("#0.0");
		// The route length in metres is shown in km with one decimal, e.g. 12345 m gives "12.3 km
		// ".
		String length = nf.format(0.001*trip.estimateRouteLength())+" km ";
		Map<Integer, Long> motDurations=trip.calculateMotDurations();
		int iDuration=trip.getDurationMin();
		long ptDuration=0;
		long cycleDuration=0;
		// Durations per mot are split into cycling (mot 107) and everything else.
		Iterator<Entry<Integer,Long>> it=motDurations.entrySet().iterator();
		while(it.hasNext()){
			Entry<Integer,Long> entry=it.next();
			if(entry.getKey()==107)
				cycleDuration+=entry.getValue();
			else
				ptDuration+=entry.getValue();
		}
		String ptD="";
		if(ptDuration>0){
			DecimalFormat tf=new DecimalFormat("00");
			long hours=ptDuration/(60*60*1000);
			long min=ptDuration/(60*1000);
			ptD=tf.format(hours)+":"+tf.format(min);
		}
		// A trip with no cycling shows "00:00" as its cycle duration.
		String cycleD="00:00";
		if(cycleDuration>0){
			cycleD=DateTimeHelper.getDurationString(0, cycleDuration, false);				
		}

		String bicycle = getResources().getString(R.string.bicycle)+" ";
		String pt = getResources().getString(R.string.pt)+" ";
		
		LinearLayout row=new LinearLayout(getContext());
		row.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		row.setOrientation(LinearLayout.HORIZONTAL);
		parent.addView(row);
		
		if(trip.isCycleTrip()){
			TextView tv=new TextView(getContext());
			tv.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());		
			row.addView(tv);		
			String row1 = bicycle+length+" | "+cycleD;
			tv.setText(row1);	
		}
		else{
			// Both times are realtime stamps, formatted with the app's timeformat string.
			String timeStamps=DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), true, getContext().getString(R.string.timeformat))+"-"+
			DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), true, getContext().getString(R.string.timeformat));
			TextView tv=new TextView(getContext());
			tv.setText(timeStamps);
			row.addView(tv);
			
			tv=new TextView(getContext());
			DecimalFormat nf2=new DecimalFormat("00");
			// Total minutes are shown as h:mm, e.g. 75 gives " (1:15)".
			int hours=iDuration/60;
			int min=iDuration%60;
			
			tv.setText(" ("+hours+":"+nf2.format(min)+")");
			row.addView(tv);
			
			HorizontalScrollView sView=new HorizontalScrollView(getContext());			
			sView.setPadding(0, 0, 4, 0);
			sView.setVerticalScrollBarEnabled(false);
			sView.setHorizontalScrollBarEnabled(false);
			// Returning true consumes every touch, so the icon strip cannot be scrolled by
			// dragging.
			sView.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
				
			});
			row.addView(sView);
			LinearLayout l = new LinearLayout(getContext());
			l.setOrientation(LinearLayout.HORIZONTAL);
			int size=UIHelper.convertDpToPixelAsInt(20.0f, getContext());
			android.widget.LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(size, size);
			android.widget.LinearLayout.LayoutParams paramTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
			param.leftMargin=4;
			param.rightMargin = 2;
			for(int i=0;i<trip.getPartialTripCount();i++){
				PartialTrip ptt=trip.getPartialTrip(i);
				
				TextView tvl = new TextView(getContext());
				tvl.setText(ptt.getLineName());
				
				int mot=ptt.getMot();
				// getIdentifier returns 0 when no drawable with that name exists, and such legs
				// get no icon at the id>0 check.
				int id=getResources().getIdentifier("mot"+mot, "drawable", getContext().getPackageName());
				// A bicycle leg that is first or last gets the dedicated origin or destination
				// icon; a bicycle leg in the middle keeps its mot icon.
				if(ptt.getMot()==107 && i == 0)
					id = R.drawable.cyclepath_origin;
				else if(ptt.getMot()==107 && i == trip.getPartialTripCount()-1)
					id = R.drawable.cyclepath_destination;
				else if(ptt.getMot()==100 || ptt.getMot()==99){
					// Walking legs next to a bicycle leg get no icon, matching the legs the
					// details page hides.
					if(i>0 && trip.getPartialTrip(i-1).getMot()==107)
						id=0;
					if(i<trip.getPartialTripCount()-1 && trip.getPartialTrip(i+1).getMot()==107)
						id=0;
				}
				if(id>0){
					ImageView iv=new ImageView(getContext());
					iv.setLayoutParams(param);
					iv.setPadding(2, 2, 2, 2);
					iv.setImageResource(id);
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					l.addView(iv);
				}
				
				// A line name label is added for every leg, even when no icon was added, with null
				// shown as empty text.
				String linename = ptt.getLineName();
				if(linename == null) linename = "";
				TextView txtView = new TextView(getContext());
				txtView.setLayoutParams(paramTV);
				txtView.setGravity(Gravity.CENTER_VERTICAL);
				txtView.setText(linename);
				l.addView(txtView);
			}
			if(l.getChildCount() > 0)
				sView.addView(l);
			
			// In mixed trips, the cycled part gets its own line. It shows the length only when the
			// per-mot route lengths contain mot 107.
			if(cycleDuration>0){
				TextView tv1=new TextView(getContext());
				tv1.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
				parent.addView(tv1);
				Map<Integer,Double> motLenghts=trip.calculateMotRouteLengths();
				if(motLenghts.containsKey(107)){
					double cycleLength=motLenghts.get(107);
					String clength=nf.format(0.001*cycleLength)+" km ";
					tv1.setText(bicycle+clength+" | "+cycleD);
				}
				else
					tv1.setText(bicycle+cycleD);
			}
		}
	}
	
	/**
	 * Sets a bold title "Route N: " with N = position+1 and appends a category name when one can
	 * be resolved.
	 */
	private void addTitleView(LinearLayout parent,Trip trip, int position){

		TextView titleView = new TextView(getContext());
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		parent.addView(titleView);
		
		String title = getResources().getString(R.string.Route)+" "+(position+1)+": ";
		
		// A "Description" generic attribute takes precedence over the trip tag. Its value is
		// looked up as the string resource "generic_attribute_" plus the value.
		if(trip.getGenericAttributes()!=null && trip.getGenericAttributes().containsKey("Description")){
			String rawTripTitle=trip.getGenericAttributes().get("Description");
			int id = getResources()
					.getIdentifier("generic_attribute_"+rawTripTitle, "string",
							getContext().getPackageName());
			// If no such string resource exists, the title keeps only the "Route N: " prefix.
			if (id > 0) {
				rawTripTitle = getResources().getString(id);
				title+=rawTripTitle;
			}	
		}
		else if(trip.getTag()!=null){
			String type=trip.getTag();

			if(!type.equalsIgnoreCase("PUBLIC_TRANSPORT")){
				// values and entries are parallel arrays, so a case-insensitive match at index i
				// selects entries[i]. An unmatched tag leaves the prefix alone.
				String[] values = getResources().getStringArray(R.array.cycle_path_type_values);
				String[] entries = getResources().getStringArray(R.array.cycle_path_type_entries);
				for(int i = 0; i < values.length; ++i){
					String key = values[i];
					if(key.equalsIgnoreCase(type)){
						String text = entries[i]; 
						title+=text;
						break;
					}
				}
			}
			else
				title+=getResources().getString(R.string.routing_pt);
		}
		titleView.setText(title);
	}
	
	/**
	 * Returns the reordered list built by initUI, or whatever setTrips last stored.
	 */
	public ArrayList<Trip> getTrips() {
		return trips;
	}

	public void setTrips(ArrayList<Trip> trips) {
		this.trips = trips;
	}

}
