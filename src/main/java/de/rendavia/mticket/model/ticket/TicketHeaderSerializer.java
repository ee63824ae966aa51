/*
 * Writes a TicketHeaderCompilation back to JSON in the shape TicketHeaderDeserializer reads. The
 * top-level method always emits all five area keys. Each area is routed on the string from
 * getType() to an overload that writes that content's fields, with animated images adding a nested
 * animation object. Unlike the reader, the writer emits every field of a content type, and null
 * values are written as JSON null.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class TicketHeaderSerializer implements JsonSerializer<TicketHeaderCompilation> {

    /**
     * Same key and type strings as the deserializer; no animation type names are needed because
     * the animation type is copied from getType().
     */
    private static final String ANIMATION = "animation";
    private static final String AREA_BACKGROUND = "background";
    private static final String AREA_BOTTOM = "bottom";
    private static final String AREA_LEFT = "left";
    private static final String AREA_RIGHT = "right";
    private static final String AREA_TOP = "top";
    private static final String PARAM_ALIGN = "alignment";
    private static final String PARAM_BOLD = "bold";
    private static final String PARAM_COLOR = "color";
    private static final String PARAM_COLORS = "colors";
    private static final String PARAM_DIRECTION = "direction";
    private static final String PARAM_ITALIC = "italic";
    private static final String PARAM_KEY = "key";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_SPEED = "speed";
    private static final String PARAM_SWITCHED = "switched";
    private static final String PARAM_TEXT = "text";
    private static final String TYPE = "type";
    private static final String TYPE_ANALOG_CLOCK = "analog_clock";
    private static final String TYPE_ANIMATED_IMAGE = "animated_image";
    private static final String TYPE_COLOR = "color";
    private static final String TYPE_GRADIENT = "gradient_color";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_INHERIT = "inherit";
    private static final String TYPE_TEXT = "text";


    /**
     * A null compilation becomes JSON null. Otherwise every area key is written, with explicit
     * JSON null for a missing area; the deserializer's has check sees these keys and passes null
     * to the matching setter. The type and context arguments are not used.
     */
    @Override
    public JsonElement serialize(TicketHeaderCompilation src, Type type, JsonSerializationContext context) {
        JsonElement result;
        if(src == null) {
            result = new JsonNull();
        } else {
            JsonObject object = new JsonObject();
            result = object;
            if(src.getBackground() != null) {
                object.add(AREA_BACKGROUND, serializeTicketHeaderContent(src.getBackground()));
            } else {
                object.add(AREA_BACKGROUND, new JsonNull());
            }
            if(src.getLeft() != null) {
                object.add(AREA_LEFT, serializeTicketHeaderContent(src.getLeft()));
            } else {
                object.add(AREA_LEFT, new JsonNull());
            }
            if(src.getTop() != null) {
                object.add(AREA_TOP, serializeTicketHeaderContent(src.getTop()));
            } else {
                object.add(AREA_TOP, new JsonNull());
            }
            if(src.getRight() != null) {
                object.add(AREA_RIGHT, serializeTicketHeaderContent(src.getRight()));
            } else {
                object.add(AREA_RIGHT, new JsonNull());
            }
            if(src.getBottom() != null) {
                object.add(AREA_BOTTOM, serializeTicketHeaderContent(src.getBottom()));
            } else {
                object.add(AREA_BOTTOM, new JsonNull());
            }
        }
        return result;
    }

    /**
     * The casts depend on getType() returning the string that matches the runtime class; a
     * mismatch would throw ClassCastException. A type matching none of the branches becomes an
     * empty object, which the deserializer turns back into null because it has no type key.
     */
    private JsonElement serializeTicketHeaderContent(TicketHeaderContent src) {
        //check the content type of the TicketHeaderContent instance and serialize the instance accordingly
        return (src == null) ? (new JsonNull()) : src.getType().equals(TYPE_INHERIT) ? serialize((TicketHeaderContentInheritance) src) : src.getType().equals(TYPE_TEXT) ? serialize((TicketHeaderContentText) src) : src.getType().equals(TYPE_COLOR) ? serialize((TicketHeaderContentColor) src) : src.getType().equals(TYPE_GRADIENT) ? serialize((TicketHeaderContentGradient) src) : src.getType().equals(TYPE_ANALOG_CLOCK) ? serialize((TicketHeaderContentAnalogClock) src) : src.getType().equals(TYPE_IMAGE) ? serialize((TicketHeaderContentImage) src) : src.getType().equals(TYPE_ANIMATED_IMAGE) ? serialize((TicketHeaderContentImageAnimated) src) : new JsonObject();
    }

    /**
     * Inheritance has no parameters, so only its type is written.
     */
    private JsonElement serialize(TicketHeaderContentInheritance src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        return result;
    }

    /**
     * All six fields are always written; Gson's addProperty stores a null string as JSON null,
     * which getStringParam ignores on reading, so such fields come back at the model's default.
     */
    private JsonElement serialize(TicketHeaderContentText src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_TEXT, src.getText());
        result.addProperty(PARAM_COLOR, src.getColor());
        result.addProperty(PARAM_SIZE, src.getSize());
        result.addProperty(PARAM_ITALIC, src.isItalic());
        result.addProperty(PARAM_BOLD, src.isBold());
        result.addProperty(PARAM_ALIGN, src.getAlignment());
        return result;
    }

    private JsonElement serialize(TicketHeaderContentColor src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_COLOR, src.getColor());
        return result;
    }

    /**
     * Each color becomes a string element of the array in list order, matching what
     * getStringArrayParam collects.
     */
    private JsonElement serialize(TicketHeaderContentGradient src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        JsonArray colors = new JsonArray();
        for(String colorValue : src.getColors()) {
            JsonPrimitive color = new JsonPrimitive(colorValue);
            colors.add(color);
        }
        result.add(PARAM_COLORS, colors);
        result.addProperty(PARAM_DIRECTION, src.getDirection());
        return result;
    }

    private JsonElement serialize(TicketHeaderContentAnalogClock src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_COLOR, src.getColor());
        return result;
    }

    private JsonElement serialize(TicketHeaderContentImage src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_KEY, src.getKey());
        return result;
    }

    /**
     * The animation is nested under its own key, which is where deserializeAnimation looks for it.
     */
    private JsonElement serialize(TicketHeaderContentImageAnimated src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_KEY, src.getKey());
        result.add(ANIMATION, serialize(src.getAnimation()));
        return result;
    }

    /**
     * Type, switched and speed are written for every animation, the fields both the linear and
     * circular readers accept.
     */
    private JsonElement serialize(TicketHeaderAnimationParams src) {
        JsonObject result = new JsonObject();
        result.addProperty(TYPE, src.getType());
        result.addProperty(PARAM_SWITCHED, src.isSwitched());
        result.addProperty(PARAM_SPEED, src.getSpeed());
        // only linear animations carry direction and mode
        if(src instanceof TicketHeaderAnimationParamsLinear) {
            result.addProperty(PARAM_DIRECTION, ((TicketHeaderAnimationParamsLinear) src).getDirection());
            result.addProperty(PARAM_MODE, ((TicketHeaderAnimationParamsLinear) src).getMode());
        }
        return result;
    }

}
