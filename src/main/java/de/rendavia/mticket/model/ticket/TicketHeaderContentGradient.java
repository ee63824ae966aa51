package de.rendavia.mticket.model.ticket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A header area filled with a gradient of two or more colours, "horizontal" or "vertical" (the
 * default).
 */
public class TicketHeaderContentGradient extends TicketHeaderContent {

    private List<String> colors = new ArrayList<String>(Arrays.asList("#000000", "#000000"));
    private String direction = "vertical";

    @Override
    public String getType() {
        return TYPE_GRADIENT;
    }

    public List<String> getColors() {
        return colors;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
