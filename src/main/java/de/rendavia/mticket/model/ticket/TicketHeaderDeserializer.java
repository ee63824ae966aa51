/*
 * Converts a JSON object describing a ticket header into a TicketHeaderCompilation with up to five
 * areas: background, left, top, right and bottom. Each area's object is routed by its type string
 * to a reader for that kind of content, and animated images go on to a nested animation reader.
 * The readers use small typed getters that return null for a missing key or a value of the wrong
 * JSON kind, and each setter runs only when a value came back. Fields not set this way keep
 * whatever the model objects start with, and malformed or unknown parts become null rather than an
 * error.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TicketHeaderDeserializer implements JsonDeserializer<TicketHeaderCompilation> {

    /**
     * JSON key and type names; the serializer below uses the same string values, so changing one
     * side alone would break reading back what was written.
     */
    private static final String ANIMATION = "animation";
    private static final String ANIMATION_CIRCULAR = "circular";
    private static final String ANIMATION_LINEAR = "linear";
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
     * Log tag from the class's simple name, used only by the timing message at the end of
     * deserialize.
     */
    private static final String TAG = TicketHeaderDeserializer.class.getSimpleName();

    /**
     * Returns null when the root is not a JSON object. Each area is tested with has, so an absent
     * key leaves that area unset, while a key holding JSON null, a non-object or an unknown type
     * still reaches its setter, with null. The five areas are read independently, so their order
     * does not matter.
     */
    @Override
    public TicketHeaderCompilation deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        long start_timestamp = System.currentTimeMillis();
        TicketHeaderCompilation result = null;
        if(json.isJsonObject()) {
            result = new TicketHeaderCompilation();
            JsonObject rootObj = json.getAsJsonObject();
            if(rootObj.has(AREA_BACKGROUND)) {
                result.setBackground(deserializeTicketHeaderContent(rootObj.get(AREA_BACKGROUND)));
            }
            if(rootObj.has(AREA_LEFT)) {
                result.setLeft(deserializeTicketHeaderContent(rootObj.get(AREA_LEFT)));
            }
            if(rootObj.has(AREA_TOP)) {
                result.setTop(deserializeTicketHeaderContent(rootObj.get(AREA_TOP)));
            }
            if(rootObj.has(AREA_RIGHT)) {
                result.setRight(deserializeTicketHeaderContent(rootObj.get(AREA_RIGHT)));
            }
            if(rootObj.has(AREA_BOTTOM)) {
                result.setBottom(deserializeTicketHeaderContent(rootObj.get(AREA_BOTTOM)));
            }
        }
        // Elapsed milliseconds since start_timestamp, logged even when the root was not an object
        // and null is returned.
        LogCat.v(TAG, "Deserialization of " + TicketHeaderCompilation.class.getSimpleName() + " finished. Required time: " + (System.currentTimeMillis() - start_timestamp) + "ms");
        return result;
    }

    /**
     * Needs an object whose type is a primitive; getAsString turns a numeric type such as 7 into
     * "7", which matches no known type, so null is returned. The inherit type carries no
     * parameters, so no other keys are read for it. Every other known type hands the whole object
     * to its reader.
     */
    private TicketHeaderContent deserializeTicketHeaderContent(JsonElement json) {
        if(json.isJsonObject()) {
            JsonObject rootObj = json.getAsJsonObject();
            if(rootObj.has(TYPE) && rootObj.get(TYPE).isJsonPrimitive()) {
                String content_type = rootObj.get(TYPE).getAsString();
                if(content_type.equals(TYPE_INHERIT)) {
                    return new TicketHeaderContentInheritance();
                } else if(content_type.equals(TYPE_TEXT)) {
                    return deserializeText(rootObj);
                } else if(content_type.equals(TYPE_COLOR)) {
                    return deserializeColor(rootObj);
                } else if(content_type.equals(TYPE_GRADIENT)) {
                    return deserializeGradient(rootObj);
                } else if(content_type.equals(TYPE_ANALOG_CLOCK)) {
                    return deserializeAnalogClock(rootObj);
                } else if(content_type.equals(TYPE_IMAGE)) {
                    return deserializeImage(rootObj);
                } else if(content_type.equals(TYPE_ANIMATED_IMAGE)) {
                    return deserializeImageAnimated(rootObj);
                }
            }
        }
        return null;
    }

    /**
     * Each of the six fields is copied only when present with the right JSON kind; for example
     * "size": "12" is a string, so getIntParam returns null and the size keeps its default.
     */
    private TicketHeaderContentText deserializeText(JsonObject json) {
        TicketHeaderContentText result = new TicketHeaderContentText();
        String text = getStringParam(json, PARAM_TEXT);
        if(text != null) {
            result.setText(text);
        }
        String color = getStringParam(json, PARAM_COLOR);
        if(color != null) {
            result.setColor(color);
        }
        Integer size = getIntParam(json, PARAM_SIZE);
        if(size != null) {
            result.setSize(size);
        }
        Boolean italic = getBooleanParam(json, PARAM_ITALIC);
        if(italic != null) {
            result.setItalic(italic.booleanValue());
        }
        Boolean bold = getBooleanParam(json, PARAM_BOLD);
        if(bold != null) {
            result.setBold(bold.booleanValue());
        }
        String align = getStringParam(json, PARAM_ALIGN);
        if(align != null) {
            result.setAlignment(align);
        }
        return result;
    }

    /**
     * Reads only the color string; any other keys in the object are ignored.
     */
    private TicketHeaderContentColor deserializeColor(JsonObject json) {
        TicketHeaderContentColor result = new TicketHeaderContentColor();
        String color = getStringParam(json, PARAM_COLOR);
        if(color != null) {
            result.setColor(color);
        }
        return result;
    }

    /**
     * An empty colors array, or one with no string entries, yields null, so setColors is skipped
     * and the gradient keeps its initial color list.
     */
    private TicketHeaderContentGradient deserializeGradient(JsonObject json) {
        TicketHeaderContentGradient result = new TicketHeaderContentGradient();
        List<String> colors = getStringArrayParam(json, PARAM_COLORS);
        if(colors != null) {
            result.setColors(colors);
        }
        String direction = getStringParam(json, PARAM_DIRECTION);
        if(direction != null) {
            result.setDirection(direction);
        }
        return result;
    }

    /**
     * Same single color field as a plain color area, stored on the clock content.
     */
    private TicketHeaderContentAnalogClock deserializeAnalogClock(JsonObject json) {
        TicketHeaderContentAnalogClock result = new TicketHeaderContentAnalogClock();
        String color = getStringParam(json, PARAM_COLOR);
        if(color != null) {
            result.setColor(color);
        }
        return result;
    }

    /**
     * Copies only the key string; a non-string key value is skipped.
     */
    private TicketHeaderContentImage deserializeImage(JsonObject json) {
        TicketHeaderContentImage result = new TicketHeaderContentImage();
        String key = getStringParam(json, PARAM_KEY);
        if(key != null) {
            result.setKey(key);
        }
        return result;
    }

    /**
     * The animation comes from a nested object; when it is absent, not an object or of unknown
     * type, deserializeAnimation returns null and the animation is left unset.
     */
    private TicketHeaderContentImageAnimated deserializeImageAnimated(JsonObject json) {
        TicketHeaderContentImageAnimated result = new TicketHeaderContentImageAnimated();
        String key = getStringParam(json, PARAM_KEY);
        if(key != null) {
            result.setKey(key);
        }
        TicketHeaderAnimationParams animation = deserializeAnimation(json);
        if(animation != null) {
            result.setAnimation(animation);
        }
        return result;
    }

    /**
     * Requires an animation object whose type is a JSON string. Linear animations read direction,
     * switched, mode and speed; circular ones read only switched and speed. Any other type returns
     * null, and so does a type given as a number.
     */
    private TicketHeaderAnimationParams deserializeAnimation(JsonObject json) {
        TicketHeaderAnimationParams result = null;
        if(json.has(ANIMATION) && json.get(ANIMATION).isJsonObject()) {
            JsonObject jsonAnim = (JsonObject) json.get(ANIMATION);
            String type = getStringParam(jsonAnim, TYPE);
            if(type != null) {
                if(type.equals(ANIMATION_LINEAR)) {
                    TicketHeaderAnimationParamsLinear animParams = new TicketHeaderAnimationParamsLinear();
                    result = animParams;
                    String direction = getStringParam(jsonAnim, PARAM_DIRECTION);
                    if(direction != null) {
                        animParams.setDirection(direction);
                    }
                    Boolean switched = getBooleanParam(jsonAnim, PARAM_SWITCHED);
                    if(switched != null) {
                        animParams.setSwitched(switched);
                    }
                    String mode = getStringParam(jsonAnim, PARAM_MODE);
                    if(mode != null) {
                        animParams.setMode(mode);
                    }
                    Integer speed = getIntParam(jsonAnim, PARAM_SPEED);
                    if(speed != null) {
                        animParams.setSpeed(speed);
                    }
                } else if(type.equals(ANIMATION_CIRCULAR)) {
                    TicketHeaderAnimationParamsCircular animParams = new TicketHeaderAnimationParamsCircular();
                    result = animParams;
                    Boolean switched = getBooleanParam(jsonAnim, PARAM_SWITCHED);
                    if(switched != null) {
                        animParams.setSwitched(switched);
                    }
                    Integer speed = getIntParam(jsonAnim, PARAM_SPEED);
                    if(speed != null) {
                        animParams.setSpeed(speed);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts only JSON strings: a number or boolean such as "color": 255 yields null rather than
     * being turned into text.
     */
    private String getStringParam(JsonObject json, String param_name) {
        String result = null;
        if(json.has(param_name) && json.get(param_name).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(param_name);
            if(jsonPrim.isString()) {
                result = jsonPrim.getAsString();
            }
        }
        return result;
    }

    /**
     * Accepts any numeric primitive and converts it with Gson's getAsInt; a quoted number such as
     * "5" is rejected because isNumber is false for strings.
     */
    private Integer getIntParam(JsonObject json, String param_name) {
        Integer result = null;
        if(json.has(param_name) && json.get(param_name).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(param_name);
            if(jsonPrim.isNumber()) {
                result = jsonPrim.getAsInt();
            }
        }
        return result;
    }

    /**
     * Only the literals true and false count; the string "true" yields null.
     */
    private Boolean getBooleanParam(JsonObject json, String param_name) {
        Boolean result = null;
        if(json.has(param_name) && json.get(param_name).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(param_name);
            if(jsonPrim.isBoolean()) {
                result = jsonPrim.getAsBoolean();
            }
        }
        return result;
    }

    /**
     * The list is created only when the first string element is found, so the result is null for
     * an absent key, a non-array, an empty array or one without strings. Non-string entries are
     * skipped and order is kept, e.g. ["#fff", 3, null, "#000"] gives ["#fff", "#000"].
     */
    private List<String> getStringArrayParam(JsonObject json, String param_name) {
        List<String> result = null;
        if (json.has(param_name) && json.get(param_name).isJsonArray()) {
            JsonArray jsonArray = json.get(param_name).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement jsonElem = jsonArray.get(i);
                if (jsonElem.isJsonPrimitive()) {
                    JsonPrimitive jsonPrim = jsonArray.get(i).getAsJsonPrimitive();
                    if (jsonPrim.isString()) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(jsonPrim.getAsString());
                    }
                }
            }
        }
        return result;
    }

}
