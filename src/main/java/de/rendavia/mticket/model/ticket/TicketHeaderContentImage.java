package de.rendavia.mticket.model.ticket;

/**
 * An image of the template (named by its key in the template's images) in a header area.
 */
public class TicketHeaderContentImage extends TicketHeaderContent {

    private String key;

    @Override
    public String getType() {
        return TYPE_IMAGE;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return super.toString() + " key: " + key;
    }
}
