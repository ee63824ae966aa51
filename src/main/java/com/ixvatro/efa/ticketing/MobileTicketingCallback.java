package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * What a ticketing system tells the app during a purchase.
 */
public interface MobileTicketingCallback {

	/** The purchase of the ticket went through (or was handed to the system's own screens). */
	void ticketPurchased(Ticket ticket);

	/** The purchase needs another app's screen. */
	void startIntent(Intent intent);

	void exceptionThrown(MobileTicketingException exception);
}
