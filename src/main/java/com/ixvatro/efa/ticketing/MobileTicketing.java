package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

/**
 * A ticketing system: it offers the tickets of a trip and buys them. Its name is the one that
 * AppConfig.Ticketing_Backends uses for it, its class's simple name.
 */
public abstract class MobileTicketing {

	public String getName() {
		return getClass().getSimpleName();
	}

	public abstract void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException;

	/**
	 * Loads the tickets available for the trip and reports them (or an error) to the result.
	 */
	public abstract void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult result);

	public abstract void purchaseTicket(Ticket ticket, MobileTicketingCallback callback);

	public abstract boolean supportsPurchasedTicketsManagement();

	/**
	 * Whether the system offers tickets that belong to no trip.
	 */
	public boolean genericAvailableTicketsPresent() {
		return false;
	}

	/**
	 * Releases what the system registered; the manager calls it when it drops the system.
	 */
	public void teardown() {
	}
}
