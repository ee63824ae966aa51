/*
 * Shares a computed cycle route by email on Android. The caller sets the context and trips, then
 * calls share. share puts the first trip's origin and destination names into a localized subject,
 * wraps the request URL in a fixed HTML message, and opens a chooser for ACTION_SEND. Any
 * exception is caught and reported as false.
 */
package com.ixvatro.cycleCommon.sharing;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleShortURLSharingEmailProvider implements ShareableTripProvider{	
	
	private List<Trip> trips;
	private Context context;
	private String requestURL;
		
	public CycleShortURLSharingEmailProvider(String requestURL) {
		super();
		this.requestURL = requestURL;
	}

	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	private String createContent() {

		String content = null;
		// Returns null when no trips are set or the list is empty. Otherwise the body embeds
		// requestURL between fixed German paragraphs.
		if(this.trips != null && this.trips.size() != 0) {
			content = "<html><head></head><body>";
			content += "Hallo,";
			content += "<br><br>";
			content += "Auf dem Fahrradnetz Musterland wurde eine Radroute berechnet. Diese kann hier abgerufen werden:";
			content += "<br><br>";
			content += this.requestURL;
			content += "<br><br>";
			content += "Der Link funktioniert auch auf iPhone oder Smartphones mit Android.";
			content += "<br><br>";
			content += "Viele Freude beim Radfahren,<br>Ihr Fahrradnetz Musterland";
			content += "<br><br>";											    
			content += "Diese E-Mail ist automatisch erstellt, bitte nicht antworten.<br>Fahrradnetz Musterland -- das Portal zum Radfahren in Bayern:  www.fahrradnetz.example/rad";
			content += "<br><br>";
			content += "</body></html>"; 
		}

		
		return content;
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	public String getLabel() {
		return "ShareCyclePathShortURLEmail";
	}
	
	public List<Trip> getTrips() {
		return trips;
	}
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}
	
	@Override
	public boolean share() {

		boolean success = false;
		
		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);		    
			emailIntent.setType("text/html");

			// Only the first trip fills the subject. A null or empty list throws here, so share
			// returns false.
			Trip trip = this.trips.get(0);
			String subject = I18n.get("ShareTripsEmailHeader");
			subject = subject.replaceAll("<ORIGIN>", trip.getOrigin().getName());
			subject = subject.replaceAll("<DESTINATION>", trip.getDestination().getName());			
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			// Html.fromHtml turns the markup into styled text, so the br tags show as line breaks
			// in the mail body.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(this.createContent()));
		    // setContext must be called before share. A null context throws here, which is caught.
		    this.context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		    // Set only after startActivity returns, so true means the chooser opened, not that
		    // mail was sent.
		    success = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		

		return success;
	}

}
