package com.ixvatro.efa.ticketing.exceptions;

/**
 * An error that a ticketing system reports: a failed load, purchase or storage step.
 */
public class MobileTicketingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobileTicketingException(String message) {
		super(message);
	}

	public MobileTicketingException(Exception cause) {
		super(cause);
	}
}
