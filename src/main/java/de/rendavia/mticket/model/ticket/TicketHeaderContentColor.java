package de.rendavia.mticket.model.ticket;

/**
 * A header area filled with one colour (black unless the template gives one).
 */
public class TicketHeaderContentColor extends TicketHeaderContent {

    private String color = "#000000";

    @Override
    public String getType() {
        return TYPE_COLOR;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
