/*
 * Holds one compile-time constant, DEBUG_LOGGING, set to false.
 */
package com.rendavia.TicketKauf;

public final class TicketKaufFlags {
    public static final boolean DEBUG_LOGGING = false;

}
