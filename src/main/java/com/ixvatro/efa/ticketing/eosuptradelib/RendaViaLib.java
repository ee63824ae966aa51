/*
 * Adapts the RenteroLibrary ticket library to the MobileTicketing interface by loading available
 * tickets, marking which ones the library can sell, and opening the library's product screen on
 * purchase. When the backend is not initialized, loadAvailableTickets does not load; it registers
 * this object as library event listener and starts a product sync on the UI thread. The sync
 * outcome arrives through onProductUpdateFinished or onProductUpdateFailed, which set
 * backendInitialized or loadTicketsOnceAnyway and recreate the current ticketing activity, after
 * which a later loadAvailableTickets call takes the loading path. Each loaded ticket gets a
 * RendaViaLibTicketExtension that purchaseTicket reads back.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * {@link MobileTicketing} implementation for using Uptrades MTicket library.
 *
 */
public class RendaViaLib extends MobileTicketing implements RenteroLibraryEventListener{

    /**
     * Becomes true once products count as synced, either found already synced or reported finished
     * by the library; it gates loading for a trip and every purchase.
     */
    private boolean backendInitialized = false;

    /**
     * Set when the product sync failed, so that tickets are loaded once
     * even though the backend is not initialized.
     */
    private boolean loadTicketsOnceAnyway = false;
    /**
     * Context from the latest loadAvailableTickets call; purchaseTicket uses it for the product
     * check, so it is null until a load has happened.
     */
    private Context context;

    /**
     * Does nothing; the storage manager passed in is not used.
     */
    @Override
	public void initStorageBackend(TicketingStorageManager ticketStorage)throws TicketingStorageException {
	}
	
    /**
     * The listener is added before the sync starts so the sync callbacks reach this object. Needs
     * TicketingBaseActivity.currentTicketingActivity to be non-null. If products are already
     * synced, the backend is marked ready and the activity recreated at once, without waiting for
     * a callback.
     */
    private void initRendaViaBackend()
    {
        RenteroLibrary.addLibraryEventListener(TicketingBaseActivity.currentTicketingActivity.getApplicationContext(), this);
        TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(!RenteroLibrary.hasSyncedProducts()){
                        MDVLogger.d("TicketingEOS", "Normal Product syncing");
                        // Starts the product sync; its result is reported to the registered event listener.
                        RenteroLibrary.syncProducts(
                        		TicketingBaseActivity.currentTicketingActivity.getApplicationContext()
                        		,true
                        		);
                    }
                    else
                    {
                       MDVLogger.d("TicketingEOS","Products already synced");
                       backendInitialized = true;
                       TicketingBaseActivity.currentTicketingActivity.recreateActivity();
                    }
                } catch (Exception e) {
                   // Exceptions are only logged and no flag changes, so the next
                   // loadAvailableTickets call runs initialization again.
                   MDVLogger.e("TicketingEOS", e.getMessage(), e);
                }
            }});	
    }
	
	/**
	 * Loads when a trip is given and the backend is ready, or once after a failed sync even with a
	 * null trip; otherwise it only starts initialization and reports nothing to result. Example:
	 * trip null, backendInitialized true, loadTicketsOnceAnyway false gives no load and no
	 * initialization.
	 */
	@Override
	public void loadAvailableTickets(Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		
		this.context = context;
		
		if((trip != null && backendInitialized) || loadTicketsOnceAnyway )
		{
			AvailableTicketsLoader forInternalUseLoader = new AvailableTicketsLoader();
			
			forInternalUseLoader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
				
				@Override
				public void onTicketsLoadingFailed(Exception e) {
					result.reportError(new AvailableTicketsLoadingException(e));
				}
				
				@Override
				public void onTicketLoadingStarted() {}
				
				@Override
				public void onTicketsLoaded(List<Ticket> tickets,String trafficNetworkId, AvailableTicketsLoader loader) {
					
					// Each ticket is bound to this backend alone, gets its extension built from
					// uid and trip, and is purchasable only if the library knows its product name
					// and tariff level.
					for (Ticket ticket : tickets) 
					{
						ticket.setTicketingBackends(new String[] { getName() });
						ticket.setSelectedTicketingBackend(getName());
						transformServerTicketToExtension(ticket, trip);
						
						// Ticket is marked as existing in EOS library so it is purchasable
						if (RenteroLibrary.isExistingProduct(context,
								((RendaViaLibTicketExtension) ticket.getTicketExtension()).getEOSName(),
								((RendaViaLibTicketExtension) ticket.getTicketExtension()).getTariffLevel(),
								null) == true) 
						{ 
							ticket.setPurchasable(true);							
						} 
						else 
						{
							ticket.setPurchasable(false);
							
						} 
						
						//Set Touched Zones Texts
						if(ticket.getUid()!=null && ticket.getUid().equals(AppConfig.getInstance().Ticket_ShortTripTicketID))
						{
								ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_ShortTrip"));
						}
						else if(AppConfig.getInstance().Ticket_TouchedZonesName!=null)
						{
							// The ticket named by Ticket_TouchedZonesName sets the zones text of
							// every ticket in the list except the short-trip ticket, including
							// tickets handled earlier in the loop; its fare truncated to int picks
							// the key, so a fare of 3.7 gives "Ticket.TouchedZones_3".
							if(ticket.getName().equals(AppConfig.getInstance().Ticket_TouchedZonesName))
							{
								for (Ticket tkt : tickets) 
								{
									if(tkt.getUid()==null || !tkt.getUid().equals(AppConfig.getInstance().Ticket_ShortTripTicketID))
									{
										tkt.setTouchedZones(I18n.get("Ticket.TouchedZones_" + (int)ticket.getFare()));
									}
									
								}
							}
						}
					}
					// Clearing the flag makes the fallback one-shot: later loads again need a trip
					// and an initialized backend. A failed load leaves the flag set.
					result.addResult(trip, tickets, true);
					loadTicketsOnceAnyway = false;
				}
			});
			// Results arrive asynchronously through the callback set above.
			forInternalUseLoader.loadTickets(context, trip);
		}
		else
		{
			if(!backendInitialized)
			{
				initRendaViaBackend();
			}
		}
	}
	
   
    @Override
    public void onUserLoggedIn() {
    }
    

    @Override
    public void onUserLoggedOut() {
    }

    /**
     * The library reports a finished sync; the recreated activity can then load tickets for a
     * trip.
     */
    @Override
    public void onProductUpdateFinished() {
      MDVLogger.d(getName(),"ProductUpdateFinished");
      backendInitialized = true;
      TicketingBaseActivity.currentTicketingActivity.recreateActivity();
    }

    /**
     * The failure code is only logged by name; the backend stays uninitialized, but the next load
     * proceeds once.
     */
    @Override
    public void onProductUpdateFailed(int code) {
       MDVLogger.d(getName(),"ProductUpdateFailed");
       loadTicketsOnceAnyway = true;
       TicketingBaseActivity.currentTicketingActivity.recreateActivity();
    }

    @Override
    public void onPurchaseFinished() {       
    }

    @Override
    public void onPurchaseUpdateFinished() {     
    }

    @Override
    public void onPurchaseUpdateFailed(int code) {        
    }
	
	/**
	 * Reports the ticket as purchased to the callback before opening the library's product screen
	 * with origin stop, tariff level and validity start from the ticket's extension.
	 */
	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {

		if(backendInitialized)
		{
			try 
			{
				if (RenteroLibrary.isExistingProduct(this.context,
							((RendaViaLibTicketExtension) ticket.getTicketExtension()).getEOSName(),
							((RendaViaLibTicketExtension) ticket.getTicketExtension()).getTariffLevel(),
							null) == true) {
					callback.ticketPurchased(ticket);

					RenteroLibrary.showProduct(TicketingBaseActivity.currentTicketingActivity,
						 ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getEOSName(),
						 ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getOriginStopName(),
						 ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getOriginStopId(),
					     new ArrayList<>(),
					     ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getTariffLevel(), null, 
					     ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getStartValidity());	
				}
			} 
			catch (RenteroLibrary.ProductNotFoundException e) 
			{
			   // The library's ProductNotFoundException reaches the callback wrapped in a
			   // MobileTicketingException.
			   callback.exceptionThrown(new MobileTicketingException(e));
			}	
		}
		else
		{
			callback.exceptionThrown(new MobileTicketingException("Ticketing not initialized! Cannot purchase Ticket!"));
		}
	}
	
	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	
	/**
	 * Splits the ticket uid into EOS product name and tariff level and stores them,
	 * together with origin stop and start of validity, in a ticket extension.
	 * @param ticket Ticket to transform
	 * @param trip Trip the ticket is for, may be null
	 */
	@SuppressLint("DefaultLocale") private void transformServerTicketToExtension(Ticket ticket, Trip trip)
	{      
		RendaViaLibTicketExtension extension = new RendaViaLibTicketExtension();
	
	    // The last dash-separated part is the tariff level and the rest, rejoined with dashes, the
	    // EOS name. Example: "ABC-DE-2" gives name "ABC-DE" and tariff "2"; "ABC" gives name "ABC"
	    // and no tariff; a null uid leaves both null.
	    if(ticket.getUid()!=null)
	    {
	      String arr[] = ticket.getUid().split("-");
	      String[] id = arr;
	      if (arr.length>=2)
	      {
	    		extension.setTariffLevel(arr[arr.length-1]);
	    		id = new String[arr.length-1];
	    		
	    	    for(int i = 0; i < arr.length-1; i++)
	    	    {
	    	    	id[i] = arr[i];
	    	    }
       }
	    
	      StringBuffer strBuffer = new StringBuffer();
	      int i = 0;	      
	      for (String part : id)
	      {
	    	  strBuffer.append(part);
	    	  if(i < id.length-1){
	    		  strBuffer.append("-");
	    	  }
	    	  i++;
	      }		      
	      extension.setEOSName(strBuffer.toString());
	    }
	
		// Validity starts at midnight, in the default time zone, of the trip's planned departure
		// day, or of the current day from DateTimeHelper.now() when there is no trip.
		if (trip != null) 
		{
			extension.setOriginStop(trip.getFirstStop());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(trip.getPlannedDepartureStamp());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			extension.setStartValidity(cal.getTimeInMillis());
		} 
		else 
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(DateTimeHelper.now());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			extension.setStartValidity(cal.getTimeInMillis());
		}
		ticket.setTicketExtension(extension);
	}

	@Override
	public void teardown()
	{
		// Removes the listener only if it was registered by initRendaViaBackend.
		if(RenteroLibrary.getLibraryEventListener().contains(this))
		{
			RenteroLibrary.removeLibraryEventListener(this);
		}
	}
}
