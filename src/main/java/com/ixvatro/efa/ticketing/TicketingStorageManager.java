package com.ixvatro.efa.ticketing;

/**
 * The storage that the manager hands to each ticketing system when it is injected; the systems
 * here keep their data themselves and use none of it.
 */
public class TicketingStorageManager {
}
