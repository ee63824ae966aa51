/*
 * Holds an order's number, customer code and a map of tickets keyed by String. The getter returns
 * the map itself, and getFirstTicket picks one entry from it.
 */
package de.rendavia.ticketkauf.productpurchase;

import de.rendavia.mticket.model.ticket.BaseTicket;

import java.util.HashMap;
import java.util.Map;

public class Order {
    private String number;
    private String customer_code;
    private HashMap<String, BaseTicket> tickets;

    public Order() {
    }

    public String getNumber() {
        return number;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public boolean hasTickets() {
        return tickets != null && tickets.size() > 0;
    }

    public HashMap<String, BaseTicket> getTickets() {
        return tickets;
    }

    /**
     * HashMap has no defined iteration order, so "first" means whichever entry its iterator yields
     * first, not necessarily the earliest added. A null or empty map gives null.
     */
    public BaseTicket getFirstTicket() {
        if(tickets != null && !tickets.isEmpty()) {
            Map.Entry<String, BaseTicket> firstTicketEntry = tickets.entrySet().iterator().next();
            return firstTicketEntry.getValue();
        } else {
            return null;
        }


    }
}
