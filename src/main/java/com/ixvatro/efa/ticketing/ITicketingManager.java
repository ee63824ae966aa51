package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * The app's access to its ticketing systems: the shopping cart and its purchase.
 */
public interface ITicketingManager {

	/**
	 * Gives the manager the context and the app's event queue that purchases report to, and sets
	 * up the systems' storage.
	 */
	void inject(Context context, AppEventsQueue eventsQueue) throws MobileTicketingException;

	void addToCart(Ticket ticket);

	/**
	 * Buys each ticket of the cart through the system that the ticket names.
	 */
	void purchaseTickets();
}
