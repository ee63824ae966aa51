/*
 * Assembles trip-sharing options: each provider class is loaded by name through reflection, given
 * the context and appended, with SMS only offered when a SIM is present. A class that cannot be
 * loaded, instantiated or cast is logged and skipped, so the list can hold fewer than four
 * entries, kept in the order SMS, email, calendar, messaging.
 */
package com.ixvatro.common.sharing;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class SharingManager 
{
	public static final String CONTENT_TYPE_TRIPS = "trips";
	protected Context context = null;
	
	public SharingManager(Context context)
	{
		this.context = context;
	}
	
	public ArrayList<ShareableTripProvider> getSharableTripProviders()
	{
		ArrayList<ShareableTripProvider> providers = new ArrayList<ShareableTripProvider>();
		
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than absent, including unknown or locked, still adds the SMS provider.
		if (manager.getSimState()!=TelephonyManager.SIM_STATE_ABSENT)
		{
			try {
				ShareableTripProvider smsProvider = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripSMSProvider").newInstance();
				smsProvider.setContext(context);
				providers.add(smsProvider);
			} catch (Exception e) {e.printStackTrace();}
		}
		
		try {
			ShareableTripProvider emailProvider = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripEmailProvider").newInstance();
			emailProvider.setContext(context);
			providers.add(emailProvider);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			ShareableTripProvider calendarProvider = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripCalendarProvider").newInstance();
			calendarProvider.setContext(context);
			providers.add(calendarProvider);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			ShareableTripProvider whatsAppProvider = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripWhatsAppProvider").newInstance();
			whatsAppProvider.setContext(context);
			providers.add(whatsAppProvider);
		} catch (Exception e) {e.printStackTrace();}
		
		return providers;
	}

}
