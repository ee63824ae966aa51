/*
 * Connects trip tickets to an external ticket app. loadAvailableTickets fetches tickets for a trip
 * and marks them as not purchasable in-app. purchaseTicket takes the selected trip's first and
 * last stops. If either stop is the current position, it resolves that stop's name first.
 * firePurchaseRequest then builds a SOAP getVBAuskunftIDRequest and posts it. The returned request
 * ID is handed to the external app through an explicit Intent. The kvp value in the request comes
 * from stop-ID ranges loaded by loadStopID2KVP, with configured fallbacks.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Storage setup is a no-op, and purchased-ticket management and generic tickets are turned off for
 * this backend.
 */
public class HandyTicketDEAppTicketing extends MobileTicketing {

	private static final String LOG_TAG = "HandyTicketDEAppTicketing";
	/**
	 * The newest purchase request. firePurchaseRequest detaches and aborts any earlier one before
	 * replacing it, so only one purchase request runs at a time.
	 */
	private HttpPostRequest purchaseTicketRequest;
	
	
	/**
	 * kvp mapping
	 * 
	 */
	private class KVPRange {
		
		/**
		 * Both stop-ID bounds are inclusive, so a range from 1000 to 1999 covers both 1000 and
		 * 1999.
		 */
		public int fromStopID;
		public int toStopID;
		public int kvp;
		
	}
	
	/**
	 * getKVP searches this list in insertion order and returns the first match, so with
	 * overlapping ranges the earlier line wins.
	 */
	private ArrayList<KVPRange> kvpRanges = new ArrayList<KVPRange>();

	/**
	 * Replaces the whole mapping. Each line is split on ';', field 0 is ignored, and fields 1 to 3
	 * give the from-ID, to-ID and kvp. For example, "x;1000;1999;5" maps stops 1000 to 1999 to kvp
	 * 5. A line with fewer than four fields is skipped. A line with a non-numeric field throws, is
	 * logged and skipped, and the remaining lines are still loaded.
	 */
	public void loadStopID2KVP(ArrayList<String> zoneLines) {
		kvpRanges.clear();
		
		for (String zl : zoneLines) {
			try {
				String tmp[] = zl.split(";");
				if (tmp.length >= 4) {
					KVPRange range = new KVPRange();
					range.fromStopID = Integer.parseInt(tmp[1]);
					range.toStopID = Integer.parseInt(tmp[2]);
					range.kvp = Integer.parseInt(tmp[3]);
					
					kvpRanges.add(range);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns 0 when the ID is not an integer (a null ID also fails parseInt) or when no range
	 * contains it. firePurchaseRequest reads 0 as "no mapping". With the range 1000..1999 mapped
	 * to 5, "1500" gives 5 and "2000" gives 0.
	 */
	protected int getKVP(String stopID) {
		try {
			int stopId = Integer.parseInt(stopID);
			for (KVPRange range : kvpRanges) {
				if ((range.fromStopID <= stopId) && (stopId <= range.toStopID)) {
					return range.kvp;
				}
			}
		} catch (Exception e) {
			// noop
		}
		return 0;
	}
	

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager)
			throws TicketingStorageException {
		// noop
	}

	@Override
	public void loadAvailableTickets(final Trip trip,
			Context context,
			TicketingManager.AvailableTicketsSharedResult result) {
		final TicketingManager.AvailableTicketsSharedResult commonResult = result;
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

			@Override
			public void onTicketLoadingStarted() {
				// ignore					
			}

			@Override
			public void onTicketsLoaded(List<Ticket> tickets,
					String trafficNetworkName, AvailableTicketsLoader loader) {
				
				// Each loaded ticket gets the trip's endpoints and this backend's name, and is
				// flagged not purchasable before it goes into the shared result.
				for (Ticket ticket : tickets) {
					ticket.setOrigin(trip.getOrigin());
					ticket.setDestination(trip.getDestination());
					ticket.setPurchasable(false);
					ticket.setSelectedTicketingBackend(getName());
				}
				commonResult.addResult(trip, tickets, true);
		
			}

			@Override
			public void onTicketsLoadingFailed(Exception error) {
				// A loader failure is wrapped and reported on the shared result instead of being
				// thrown.
				commonResult.reportError(new MobileTicketingException(error));
			}
			
		});
		
		loader.loadTickets(context, trip);
	}
	
	/**
	 * SAX handler that captures the text of the requestID element and of the errorText or
	 * faultstring elements. error stays null when neither error element appears.
	 */
	class VBAuskunftIDResponseHandler extends DefaultHandler {
		
	    String requestID;
	    String error;
	    
	    // while parsing this variable will contain the chars found in the current element (xml tag)
	    String currentText = "";

	    /*
	     * will be called for continuous chars of the current xml tag
	     * chars will be accumulated to "currentText" variable
	     * (non-Javadoc)
	     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	     */
	    @Override
		public void characters(char ch[], int start, int length)
	    throws SAXException {
	    	String textChars = new String(ch, start, length);
	    	// SAX may deliver one element's text in several chunks, so the chunks are appended
	    	// rather than assigned.
	    	currentText += textChars;
	    }
	    
	    
		/*
	     * called when a tag was ended
	     * (non-Javadoc)
	     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	     */
	    @Override
	    public void endElement(String uri, String localName, String qName) 
	    throws SAXException {
            // If both errorText and faultstring are present, whichever closes last sets error.
            if (qName.equals("requestID")) {
            	this.requestID = currentText;
            } else if (qName.equals("errorText")) {
            	this.error = currentText;
            } else if (qName.equals("faultstring")) {
            	this.error = currentText;
            }       	
	    }

	    /*
	     * called when a new xml tag was opened
	     * sets the current text field to "" in order to prepare parsing chars of the new tag
	     * (non-Javadoc)
	     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	     */
	    @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) 
		throws SAXException {
        	// Clearing only at an opening tag means a leaf element's captured text is exactly its
        	// own content.
        	currentText = "";
	    }

		/**
		 * @return the error
		 */
		public String getError() {
			return error;
		}

		/**
		 * @return the requestID
		 */
		public String getRequestID() {
			return requestID;
		}
		
		/**
		 * @param error the error to set
		 */
		public void setError(String error) {
			this.error = error;
		}
		
		/**
		 * @param requestID the requestID to set
		 */
		public void setRequestID(String requestID) {
			this.requestID = requestID;
		}
	}

	/**
	 * Builds an explicit Intent for the external app's activity that carries the request ID. The
	 * extras also name the target package and a display name. FLAG_ACTIVITY_NEW_TASK lets the
	 * Intent be started from a context that is not an Activity.
	 */
	protected Intent createMissingAppIntent(String ticketID) {
		
		Intent intent = new Intent("de.hansecom.htd.android.HTDExtAuskActivity");
		intent.setClassName("de.hansecom.htd.android", "de.hansecom.htd.android.HTDExtAuskActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.putExtra("REF_EXT_VBA_RESULT", ticketID);
		intent.putExtra("com.ixvatro.ticketing.MissingAppPackage", "de.hansecom.htd.android");
		intent.putExtra("com.ixvatro.ticketing.MissingAppName", "Handyticket Deutschland");
		
		return intent;
	}

	@Override
	public boolean genericAvailableTicketsPresent() {

		// no generic tickets for this backend
		return false;
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		// ticket mgmt is disabled for this backend
		return false;
	}
	
	/**
	 * Requires the trip stored under "SelectedTrip"; its first stop and last destination stop
	 * become the ticket endpoints.
	 */
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
	
		final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		final Odv origin = trip.getFirstStop();
		final Odv destination = trip.getLastDestinationStop();
		boolean originIsCurrentPos = false;
		boolean destinationIsCurrentpos = false;
		
		// If either endpoint is null, both flags stay false and the request is fired directly.
		if ((origin != null) && (destination != null)) {
			originIsCurrentPos = origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
			destinationIsCurrentpos = destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
		}
		
		// When both endpoints are the current position, only the origin is replaced by the
		// resolved place, because onResult checks the origin first.
		if (originIsCurrentPos || destinationIsCurrentpos) {
			// resolve name of current position first
			Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
			CurrentPositionNameResolver resolver =
				new CurrentPositionNameResolver(new ICurrentPositionNameResolverListener() {
					
					@Override
					public void onResult(Odv odvResult) {
						// A resolved name equal to the localized unknown-point text is reported as
						// the current location being unavailable, and no request is sent.
						if (odvResult.getName().equals(I18n.get("UnknownPoint"))) {
							mobileTicketingCallback.exceptionThrown(new MobileTicketingException(I18n.get("CurrentLocationUnavailable")));
						} else if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
							HandyTicketDEAppTicketing.this.firePurchaseRequest(ticket,
									mobileTicketingCallback, odvResult, destination);																	
						} else {
							HandyTicketDEAppTicketing.this.firePurchaseRequest(ticket,
									mobileTicketingCallback, origin, odvResult);							
						}							
					}
					
					@Override
					public void onAborted(HttpRequest request) {
						// The description of the error for the HTTP return code becomes the
						// exception message.
						String description = request.getError(request.getReturnCode()).getDescription();
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(description));						
					}
				});
			resolver.resolveName(odv);								
		} else {
			firePurchaseRequest(ticket, mobileTicketingCallback, origin, destination);
		}
	}

	/**
	 * Builds the SOAP envelope from the first entry of HandyTicketDETrafficNetworkConfigs, so
	 * which entry is used depends on the map's iteration order. Without any config, systemName,
	 * tarifnetzKennung, appId and pv are left out. kvp always falls back to "0".
	 */
	protected void firePurchaseRequest(final Ticket ticket,
			final MobileTicketingCallback mobileTicketingCallback, final Odv origin,
			final Odv destination) {
		
		final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");		
		XmlElement env = new XmlElement("soapenv:Envelope");
		env.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		env.setAttribute("xmlns:aus", "http://auskunft.ws.teleservice.hac.de");
		
		env.addChild(new XmlElement("soapenv:Header"));
		XmlElement body = new XmlElement("soapenv:Body");
		env.addChild(body);
		XmlElement idrequest = new XmlElement("aus:getVBAuskunftIDRequest");
		body.addChild(idrequest);
		
		XmlElement eingabePortal = new XmlElement("aus:eingabePortalTyp");
		eingabePortal.setContent("1");
		idrequest.addChild(eingabePortal);
		XmlElement ausgabePortal = new XmlElement("aus:ausgabePortalTyp");
		ausgabePortal.setContent("1");
		idrequest.addChild(ausgabePortal);
		
		String firstKey = null;
		if ((AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null) && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty()) {
			firstKey = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next();
		}
		XmlElement systemName = new XmlElement("aus:systemName");
		if (firstKey != null) {
			systemName.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).systemName);
			idrequest.addChild(systemName);
		}
		
		XmlElement systemVersion = new XmlElement("aus:systemVersion");
		systemVersion.setContent("1");
		idrequest.addChild(systemVersion);
		XmlElement tarifnetzKennung = new XmlElement("aus:tarifnetzKennung");
		if (firstKey != null) {
			tarifnetzKennung.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).name);
			idrequest.addChild(tarifnetzKennung);
		}
		
		XmlElement appId = new XmlElement("aus:appId");
		if (firstKey != null) {
			appId.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).appId);
			idrequest.addChild(appId);
		}
		
		XmlElement kvp = new XmlElement("aus:kvp");
		// kvp precedence: the stop-range value for the origin's ID (used only when a config
		// exists), then the configured kvpId, then "0". For example, origin "1500" with the range
		// 1000..1999 mapped to 5 sends "5".
		int kvpValue = getKVP(origin.getID());
		if ((firstKey != null) && (kvpValue != 0)) {
			kvp.setContent(kvpValue + "");
		} else if ((firstKey != null) && (AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).kvpId != null)) {
			kvp.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).kvpId);			
		} else {
			kvp.setContent("0");
		}
		idrequest.addChild(kvp);
		
		XmlElement pv = new XmlElement("aus:pv");
		if (firstKey != null) {
			pv.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).pv);
			idrequest.addChild(pv);
		}
				
		// With splitStopName, the platform-free name is split on commas. Part 0 becomes ortText
		// and part 1 becomes pointText, untrimmed, and later parts are dropped. For example,
		// "Town, Main St" gives "Town" and " Main St". If the name has no comma, pointText falls
		// back to getName().
		String tmp[] = null;
		XmlElement vonSt = new XmlElement("aus:start");
		idrequest.addChild(vonSt);
		XmlElement ortText = new XmlElement("aus:ortText");
		if (firstKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).splitStopName) {
			tmp = origin.getNameWithoutPlatform().split(",");
			ortText.setContent(tmp[0]);
		} else {
			ortText.setContent(origin.getPlaceName());
		}
		vonSt.addChild(ortText);
		XmlElement pointText = new XmlElement("aus:pointText");
		if (firstKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).splitStopName && tmp != null && tmp.length > 1) {
			pointText.setContent(tmp[1]);
		} else {
			pointText.setContent(origin.getName());
		}
		vonSt.addChild(pointText);
		// pointId is sent only for stops, since other location types have no stop ID.
		if (origin.getType().equals(Odv.TYPE_ODV_STOP)) {
			XmlElement stopPointId = new XmlElement("aus:pointId");
			stopPointId.setContent(origin.getID());
			vonSt.addChild(stopPointId);
		}
		
		XmlElement nruniversaltype = new XmlElement("aus:nrUniversalType");
		// The start uses the first tariff zone and the destination uses the last one. With no
		// zones, the element is still added, but empty.
		if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0) {
			nruniversaltype.setContent(trip.getTariffZones().get(0));
		}
		vonSt.addChild(nruniversaltype);
		
		// Reset so the destination never reuses the origin's split parts when its own split is
		// skipped.
		tmp = null;
		XmlElement zielSt = new XmlElement("aus:ziel");
		idrequest.addChild(zielSt);
		ortText = new XmlElement("aus:ortText");
		if (firstKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).splitStopName) {
			tmp = destination.getNameWithoutPlatform().split(",");
			ortText.setContent(tmp[0]);
		} else {
			ortText.setContent(destination.getPlaceName());
		}
		zielSt.addChild(ortText);
		pointText = new XmlElement("aus:pointText");
		if (firstKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(firstKey).splitStopName && tmp != null && tmp.length > 1) {
			pointText.setContent(tmp[1]);
		} else  {
			pointText.setContent(destination.getName());
		}
		zielSt.addChild(pointText);
		if (destination.getType().equals(Odv.TYPE_ODV_STOP)) {
			
			XmlElement stopPointId = new XmlElement("aus:pointId");
			stopPointId.setContent(destination.getID());
			zielSt.addChild(stopPointId);
		}
		
		XmlElement nruniversaltype1 = new XmlElement("aus:nrUniversalType");
		if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0) {
			nruniversaltype1.setContent(trip.getTariffZones().get(trip.getTariffZones().size()-1));
		}
		zielSt.addChild(nruniversaltype1);
		
		XmlElement gebiet = new XmlElement("aus:gebiet");
		// gebiet carries the ticket's units.
		gebiet.setContent(ticket.getUnits());
		idrequest.addChild(gebiet);
		
		
		// The earlier request is detached before it is aborted, which keeps only the newest
		// request active.
		if (purchaseTicketRequest != null) {
			purchaseTicketRequest.setHttpListener(null);
			purchaseTicketRequest.abort();
		}		
		
		
		purchaseTicketRequest = new HttpPostRequest(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL,
				XmlElement.getXmlString(env, XmlElement.DEFAULT_ENCODING, false),
				new HttpListenerHelper() {

					@Override
					public void onResponseReceived(HttpRequest request) {
						VBAuskunftIDResponseHandler handler = new VBAuskunftIDResponseHandler();
						try {
							String response = request.getResponseAsString();
							Log.d(LOG_TAG, "parsing response " + response);
							Xml.parse(response, handler);
							
							// A non-empty error fails the purchase. A missing or empty error is
							// treated as success: the external app is launched with the request
							// ID, which may be null if the element was absent, and the ticket is
							// reported as purchased.
							if (handler.getError() != null) {
								if (handler.getError().length() > 0) {
									mobileTicketingCallback.exceptionThrown(new MobileTicketingException(handler.getError()));
								} else {
									Intent intent = createMissingAppIntent(handler.getRequestID());
									mobileTicketingCallback.startIntent(intent);						
									mobileTicketingCallback.ticketPurchased(ticket);
								}
							} else {
								Intent intent = createMissingAppIntent(handler.getRequestID());
								mobileTicketingCallback.startIntent(intent);						
								mobileTicketingCallback.ticketPurchased(ticket);
							}
							
						} catch (Exception e) {
							// Parse errors, and any exception from the callbacks above, are
							// reported as a MobileTicketingException.
							mobileTicketingCallback.exceptionThrown(new MobileTicketingException(e));
						}
					
					}
					
					@Override
					public void onAborted(HttpRequest request) {
						String description =
							request.getError(request.getReturnCode()).getDescription();

						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(description));

					}
					
				});
		
		// The SoapAction header names the operation the envelope's body requests.
		purchaseTicketRequest.addHeader("SoapAction", "getVBAuskunftIDRequest");
		purchaseTicketRequest.start();
	}	
	

	
}
