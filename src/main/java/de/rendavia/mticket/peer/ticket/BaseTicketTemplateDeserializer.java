/*
 * Builds a BaseTicketTemplate from a JSON object with four optional parts: a header, string maps
 * of images and styles, and a list of page strings. Each part is read by its own helper. The
 * header goes to a separate Gson instance that routes TicketHeaderCompilation values through
 * TicketHeaderDeserializer. The maps and the page list are read by hand and silently drop entries
 * that are not strings. A non-object input gives null, and absent keys leave the matching setters
 * uncalled.
 */
package de.rendavia.mticket.peer.ticket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTicketTemplateDeserializer implements JsonDeserializer<BaseTicketTemplate> {

    private static final String TAG = BaseTicketTemplateDeserializer.class.getSimpleName();

    private static final String ATTR_HEADER = "header";
    private static final String ATTR_IMAGES = "images";
    private static final String ATTR_STYLES = "styles";
    private static final String ATTR_PAGES = "pages";

    @Override
    public BaseTicketTemplate deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        long start_timestamp = System.currentTimeMillis();

        // Stays null when the element is not an object, so callers must handle a null template.
        BaseTicketTemplate result = null;

        if (json.isJsonObject()) {

            result = new BaseTicketTemplate();

            JsonObject rootObj = json.getAsJsonObject();

            if (rootObj.has(ATTR_HEADER)) {
                result.setHeader(deserializeTicketHeader(rootObj.get(ATTR_HEADER)));
            }

            if (rootObj.has(ATTR_IMAGES)) {
                result.setImages(deserializeImages(rootObj.get(ATTR_IMAGES)));
            }

            if (rootObj.has(ATTR_STYLES)) {
                result.setStyles(deserializeStyles(rootObj.get(ATTR_STYLES)));
            }

            if (rootObj.has(ATTR_PAGES)) {
                result.setPages(deserializePages(rootObj.get(ATTR_PAGES)));
            }
        }

        LogCat.v(TAG, "Deserialization of " + BaseTicketTemplate.class.getSimpleName() + " finished. Required time: " + (System.currentTimeMillis() - start_timestamp) + "ms");
        return result;
    }

    /**
     * @param json
     * @return single deserialized ticket header
     */
    private TicketHeader deserializeTicketHeader(JsonElement json) {

        TicketHeader result = null;

        // A non-object header, such as a string or an array, gives null.
        if (json.isJsonObject()) {

            GsonBuilder gsonBuilder = new GsonBuilder();

            // Registered only for the nested TicketHeaderCompilation type, so Gson maps the other
            // TicketHeader fields by reflection and only compilations go through the custom
            // deserializer.
            gsonBuilder.registerTypeAdapter(TicketHeaderCompilation.class, new TicketHeaderDeserializer());
            Gson gson = gsonBuilder.create();

            result = gson.fromJson(json, TicketHeader.class);
        }

        return result;
    }

    /**
     * @param json
     * @return string hash map of images
     */
    private HashMap<String, String> deserializeImages(JsonElement json) {
        return deserializeHashMap(json);
    }

    /**
     * @param json
     * @return string hash map of styles
     */
    private HashMap<String, String> deserializeStyles(JsonElement json) {
        return deserializeHashMap(json);
    }

    /**
     * @param json
     * @return deserialized hash map
     */
    private HashMap<String, String> deserializeHashMap(JsonElement json) {

        // Always returns a map, never null: empty for a non-object element. Example:
        // {"logo":"abc","size":5} gives a map holding only logo=abc, because 5 is a number.
        HashMap<String, String> result = new HashMap<String, String>();

        if (json.isJsonObject()) {
            JsonObject jObj = json.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : jObj.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    JsonPrimitive jPrim = entry.getValue().getAsJsonPrimitive();
                    if (jPrim.isString()) {
                        result.put(entry.getKey(), jPrim.getAsString());
                    }
                }
            }
        }

        return result;

    }

    /**
     * @param json
     * @return List of pages
     */
    private List<String> deserializePages(JsonElement json) {

        // Keeps array order and skips non-strings: ["p1", 2, "p2"] gives [p1, p2], and a non-array
        // element gives an empty list.
        List<String> result = new ArrayList<String>();

        if (json.isJsonArray()) {
            JsonArray jArr = json.getAsJsonArray();
            for (int i = 0; i < jArr.size(); i++) {
                JsonElement jElm = jArr.get(i);
                if (jElm.isJsonPrimitive()) {
                    JsonPrimitive jPrim = jElm.getAsJsonPrimitive();
                    if (jPrim.isString()) {
                        result.add(jPrim.getAsString());
                    }
                }
            }
        }

        return result;
    }
}
