/*
 * Header settings for a ticket: a warn time and five optional compilations, one for the global
 * case and one each for the valid, warn, future and invalid cases. All five start as null and only
 * the setters fill them. isEmpty reports whether none of them has been set.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Decribe the header configuration of the ticket
 */
@SuppressWarnings("UnusedDeclaration")
public class TicketHeader {

    /**
     * defines the time in seconds after the purchase of the ticket during which the "warn" state
     * should be visible in the ticket view
     */
    private int warn_time = 120;

    /**
     * Has no initializer, so like the other four it starts as null.
     */
    private TicketHeaderCompilation global;

    private TicketHeaderCompilation valid = null;

    private TicketHeaderCompilation warn = null;

    private TicketHeaderCompilation future = null;

    private TicketHeaderCompilation invalid = null;

    public int getWarnTime() {
        return warn_time;
    }

    public void setWarnTime(int warn_time) {
        this.warn_time = warn_time;
    }

    public TicketHeaderCompilation getGlobalCompilation() {
        return global;
    }

    public void setGlobalCompilation(TicketHeaderCompilation global) {
        this.global = global;
    }

    public TicketHeaderCompilation getValidCompilation() {
        return valid;
    }

    public void setValidCompilation(TicketHeaderCompilation valid) {
        this.valid = valid;
    }

    public TicketHeaderCompilation getWarnCompilation() {
        return warn;
    }

    public void setWarnCompilation(TicketHeaderCompilation warn) {
        this.warn = warn;
    }

    public TicketHeaderCompilation getFutureCompilation() {
        return future;
    }

    public void setFutureCompilation(TicketHeaderCompilation future) {
        this.future = future;
    }

    public TicketHeaderCompilation getInvalidCompilation() {
        return invalid;
    }

    public void setInvalidCompilation(TicketHeaderCompilation invalid) {
        this.invalid = invalid;
    }

    /**
     * Checks only the five references. A compilation that is present but has all its areas null
     * still makes the header non-empty, because TicketHeaderCompilation.isEmpty is not consulted.
     */
    public boolean isEmpty() {
        boolean result = false;
        if (global == null
                && valid == null
                && warn == null
                && future == null
                && invalid == null)
        {
            result = true;
        }
        return result;
    }

}
