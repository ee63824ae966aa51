package com.ixvatro.efa.ticketing.exceptions;

/**
 * A ticketing system could not set up the storage of its data.
 */
public class TicketingStorageException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public TicketingStorageException(Exception cause) {
		super(cause);
	}
}
