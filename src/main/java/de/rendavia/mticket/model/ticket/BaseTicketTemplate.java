/*
 * Ticket template model: a header, images and styles keyed by string, a list of page strings, and
 * a ticket ID and a template ID. The string constants are key names; BACKGROUND is the key that
 * getBackgroundImage looks up in the images map. getStyle tolerates a missing map or a missing
 * key, while getBackgroundImage needs images to be set.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.BaseModel;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class BaseTicketTemplate extends BaseModel {

    public static final String GLOBAL = "global";
    public static final String VALID = "valid";
    public static final String FUTURE = "future";
    public static final String INVALID = "invalid";
    public static final String BACKGROUND = "background";

    private TicketHeader header;

    private HashMap<String, String> images;

    private HashMap<String, String> styles;

    private List<String> pages;

    private String ticket_id;

    /**
     * Stays -1 until setTicketTemplateId assigns another value.
     */
    private int ticket_template_id = -1;

    public int getTicketTemplateId() {
        return ticket_template_id;
    }

    public void setTicketTemplateId(int id) {
        this.ticket_template_id = id;
    }

    public TicketHeader getHeader() {
        return header;
    }

    public void setHeader(TicketHeader header) {
        this.header = header;
    }

    public HashMap<String, String> getImages() {
        return images;
    }

    public void setImages(HashMap<String, String> images) {
        this.images = images;
    }

    public HashMap<String, String> getStyles() {
        return styles;
    }

    /**
     * When styles is null or lacks the key, the initial value of result comes back instead of
     * null. A key that is present but mapped to null still gives null.
     */
    public String getStyle(String key) {
        String result = "";
        if (styles != null && styles.containsKey(key))
        {
            result = styles.get(key);
        }
        return result;
    }

    public void setStyles(HashMap<String, String> styles) {
        this.styles = styles;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = pages;
    }

    public String getTicketId() {
        return ticket_id;
    }

    public void setTicketId(String ticket_id) {
        this.ticket_id = ticket_id;
    }

    /**
     * Throws NullPointerException if images was never set. It returns null when the map has no
     * background entry.
     */
    public String getBackgroundImage() {
        return images.get(BACKGROUND);
    }

}
