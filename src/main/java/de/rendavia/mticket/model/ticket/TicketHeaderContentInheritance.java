/*
 * Header content whose type is always "inherit" and which has no setter.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentInheritance extends TicketHeaderContent {

    private String type = TYPE_INHERIT;

    @Override
    public String getType() {
        return type;
    }
}
