package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the tickets that are available for a trip: copies of the fares that the trip answer
 * carries, or, without a trip, the generic tickets that AppConfig.Ticket_List names (the name is
 * also the ticket's uid).
 */
public class AvailableTicketsLoader {

	public interface AvailableTicketsLoaderCallback {
		void onTicketLoadingStarted();

		void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader);

		void onTicketsLoadingFailed(Exception e);
	}

	private AvailableTicketsLoaderCallback callback;

	public void setCallback(AvailableTicketsLoaderCallback callback) {
		this.callback = callback;
	}

	public void loadTickets(Context context, Trip trip) {
		callback.onTicketLoadingStarted();
		List<Ticket> tickets = new ArrayList<Ticket>();
		String trafficNetworkId = null;
		try {
			if (trip != null) {
				for (Ticket ticket : trip.getTickets()) {
					tickets.add(new Ticket(ticket));
					if (trafficNetworkId == null) {
						trafficNetworkId = ticket.getTrafficNetworkId();
					}
				}
			} else if (AppConfig.getInstance().Ticket_List != null) {
				for (String name : AppConfig.getInstance().Ticket_List) {
					Ticket ticket = new Ticket();
					ticket.setName(name);
					ticket.setUid(name);
					tickets.add(ticket);
				}
			}
		} catch (RuntimeException e) {
			callback.onTicketsLoadingFailed(e);
			return;
		}
		callback.onTicketsLoaded(tickets, trafficNetworkId, this);
	}
}
