/*
 * Builds the detail view of one selected trip: a header with origin, destination, via stops and
 * realtime departure, then one block of rows per leg. Walking legs next to a bicycle leg are
 * skipped, and every other leg gets a header row with caption and icon followed by from/to rows or
 * a single walk row. addOdvView builds each from/to row. Taps on rows go to the inherited listener
 * as onRoutingResultDetailsPartialTripClicked with a null first argument and an Odv.
 */
package com.ixvatro.VVSCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.ui.RoutingResultDetailsPage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class VVSRoutingResultDetailsPage extends RoutingResultDetailsPage {

	public VVSRoutingResultDetailsPage(Context context) {
		super(context);
	}
	
	public VVSRoutingResultDetailsPage(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	@Override
	protected void initUI() {
		// The header date comes from the trip's realtime departure, and the via stops come from
		// the routing controller rather than from the trip.
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(this.selectedTrip.getRealtimeDepartureStamp());
		String date=DateTimeHelper.getDepartureArrivalDateTime(cal.getTime(), false);
		List<Odv> vias=this.routingController.getViaStops();
		VVSTripHeaderView header=(VVSTripHeaderView)findViewById(R.id.tabbed_routing_details_page_header);
		header.setData(this.selectedTrip.getOrigin().getFullName(), this.selectedTrip.getDestination().getFullName(), vias, date);
		
		LinearLayout container=(LinearLayout) findViewById(R.id.tabbed_routing_details_container);
		// The container is emptied first, so calling initUI again rebuilds the list instead of
		// appending a second copy.
		container.removeAllViews();
		for(int i=0;i<this.selectedTrip.getPartialTripCount();i++){
			final PartialTrip pt=this.selectedTrip.getPartialTrip(i);
			// walking legs adjacent to a bicycle leg are not shown
			if((pt.getMot()==100 || pt.getMot()==99) && ((i>0 && this.selectedTrip.getPartialTrip(i-1).getMot()==107) || (i<this.selectedTrip.getPartialTripCount()-1 && selectedTrip.getPartialTrip(i+1).getMot()==107)))
				continue;
			
			// Each shown leg opens with a header row. Its left text is the bicycle caption for mot
			// 107, the walk label for mot 100 or 99, and line name plus direction text for any
			// other leg.
			View v=View.inflate(getContext(), R.layout.routing_details_row_header, null);
			container.addView(v);
			TextView headerViewLeft=(TextView)v.findViewById(R.id.details_row_header_left);
			TextView headerViewRight=(TextView)v.findViewById(R.id.details_row_header_right);
			if(pt.getMot()==107)
				headerViewLeft.setText(R.string.bicycle_partialtrip_caption);
			else if(pt.getMot()==100 || pt.getMot()==99)
				headerViewLeft.setText(R.string.walk);
			else{
				String line=pt.getLineName()+" "+pt.getTowardsText();
				headerViewLeft.setText(line);
			}
			// The icon is looked up by the name "mot" plus the mot number, for example "mot107".
			// When none is found, the compound drawables are cleared so the row shows no icon.
			Bitmap motIcon=ImageHelper.getBitmap(getContext(), "mot"+pt.getMot());
			if(motIcon!=null)
				headerViewLeft.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),motIcon),null, null, null);
			else
				headerViewLeft.setCompoundDrawables(null, null, null, null);
			
			// Separator
			container.addView(UIHelper.generateSeparatorView(getContext()));
				
			// For bicycle legs, the header's right text holds length and duration, e.g.
			// "<cycle_path_unknown> 3.2 km | <duration>". The from/to rows that follow carry no
			// clock time, because addOdvView drops the time for mot 107.
			if(pt.getMot()==107){
				v=inflate(getContext(), R.layout.routing_details_row, null);
				TextView contentView=(TextView)v.findViewById(R.id.details_row_content);
								
				String duration=DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false);
				String length= pt.getRouteLength();
				String line=getResources().getString(R.string.cycle_path_unknown)+" "+length+" km | "+duration;
				headerViewRight.setText(line);
				
				addOdvView(container,pt.getOrigin(),getResources().getString(R.string.from),pt);
				container.addView(UIHelper.generateSeparatorView(getContext()));
				addOdvView(container,pt.getDestination(),getResources().getString(R.string.to),pt);
				container.addView(UIHelper.generateSeparatorView(getContext()));
				
				contentView.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(listener!=null)
							listener.onRoutingResultDetailsPartialTripClicked(null, pt.getOrigin());	
					}
					
				});
				// Separator
				container.addView(UIHelper.generateSeparatorView(getContext()));
			}
			else{
				// Legs that are neither bicycle nor walking get timed from/to rows, each followed
				// by a separator.
				if(!(pt.getMot()==100 || pt.getMot()==99)){
					addOdvView(container,pt.getOrigin(),getResources().getString(R.string.from),pt);
					container.addView(UIHelper.generateSeparatorView(getContext()));
					addOdvView(container,pt.getDestination(),getResources().getString(R.string.to),pt);
					container.addView(UIHelper.generateSeparatorView(getContext()));
				}
				else{
					// Walking legs get a single row with the walk label instead of from/to rows.
					v=inflate(getContext(), R.layout.routing_details_row, null);
					container.addView(v);
					
					TextView contentView=(TextView)v.findViewById(R.id.details_row_content);
					String line=getResources().getString(R.string.walk);
					
					// The duration is appended only when arrival is after departure, so a
					// zero-length walk shows just the label.
					if(pt.getArrivalStamp()-pt.getDepartureStamp()>0){						
						String duration=DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false);
						line=getResources().getString(R.string.walk)+" "+duration;						
					}
					contentView.setText(line);
					
					// Separator
					container.addView(UIHelper.generateSeparatorView(getContext()));
						
					contentView.setOnClickListener(new OnClickListener(){
						
						@Override
						public void onClick(View v) {
							if(listener!=null)
								listener.onRoutingResultDetailsPartialTripClicked(null, pt.getOrigin());	
						}
						
					});					
				}
			}
		}
	}
	
	/**
	 * Adds one clickable row for a stop and a separator-free entry to the container. The text is
	 * built from fromTo, optionally the stop's realtime, then the stop's full name.
	 */
	protected void addOdvView(LinearLayout container,final Odv odv,String fromTo, PartialTrip pt){
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(odv.getRealTime());
		
		View v=inflate(getContext(), R.layout.routing_details_row, null);
		container.addView(v);
		
		TextView contentView=(TextView)v.findViewById(R.id.details_row_content);
		
		String line=fromTo;
				
		// The short locale time is added only for non-bicycle legs, giving for example "<from>
		// 08:15 <stop name>". Bicycle rows read "<from> <stop name>".
		if(pt.getMot()!=107)
			line+=" "+DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
		line+=" "+odv.getFullName();		
		
		contentView.setText(line);
		
		// The stop icon is found by the Odv type name and placed at the right end, but only for
		// non-bicycle legs. Otherwise the drawables are cleared.
		Bitmap stopIcon=ImageHelper.getBitmap(getContext(), odv.getType());
		if(stopIcon!=null && pt.getMot()!=107)
			contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(getResources(),stopIcon), null);
		else
			contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		
		// The whole row reacts to taps and reports this specific Odv, not the leg's origin.
		v.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onRoutingResultDetailsPartialTripClicked(null, odv);	
			} 
			
		});

	}

}
