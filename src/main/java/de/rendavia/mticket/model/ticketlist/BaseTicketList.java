/*
 * Holds a list of ticket strings, created empty; getTickets returns the live list, not a copy.
 */
package de.rendavia.mticket.model.ticketlist;

import de.rendavia.mticket.model.BaseModel;

import java.util.LinkedList;

public class BaseTicketList extends BaseModel
{
    private LinkedList<String> tickets = new LinkedList<String>();

    public LinkedList<String> getTickets()
    {
        return tickets;
    }
}
