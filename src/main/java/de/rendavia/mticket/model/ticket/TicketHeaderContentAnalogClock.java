package de.rendavia.mticket.model.ticket;

/**
 * A running analog clock in a header area, on a circle of the given colour.
 */
public class TicketHeaderContentAnalogClock extends TicketHeaderContent {

    private String color = "#FFFFFF";

    @Override
    public String getType() {
        return TYPE_ANALOG_CLOCK;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
