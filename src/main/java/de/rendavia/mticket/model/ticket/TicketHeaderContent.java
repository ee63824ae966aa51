/*
 * Abstract base for one piece of header content. TYPE and the PARAM_ constants are parameter key
 * names, and the TYPE_ constants are the type values that subclasses return from getType;
 * inheritance content returns TYPE_INHERIT. toString prints only "type: " followed by getType(),
 * which subclasses can extend.
 */
package de.rendavia.mticket.model.ticket;

public abstract class TicketHeaderContent {

    public static final String TYPE = "type";
    public static final String PARAM_DIRECTION = "direction";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_COLORS = "colors";
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_SWITCHED = "switched";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_BOLD = "bold";
    public static final String PARAM_ITALIC = "italic";
    public static final String PARAM_ALIGN = "alignment";
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_KEY = "key";

    public static final String TYPE_GRADIENT = "gradient_color";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_ANIMATED_IMAGE = "animated_image";
    public static final String TYPE_ANALOG_CLOCK = "analog_clock";
    public static final String TYPE_INHERIT = "inherit";

    public abstract String getType();

    @Override
    public String toString() {
        return "type: " + getType();
    }
}
