package com.ixvatro.efa.ticketing.exceptions;

/**
 * The tickets available for a trip could not be loaded.
 */
public class AvailableTicketsLoadingException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public AvailableTicketsLoadingException(Exception cause) {
		super(cause);
	}
}
