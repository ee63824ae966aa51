package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * What a ticketing system adds to a ticket (base of the systems' own extensions).
 */
public class TicketExtension implements Serializable {
}
