/*
 * Makes a shallow copy of a JsonObject: the top-level entries are new, but nested values are
 * shared with the original.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class JsonHelper {

    public static JsonObject clone(JsonObject jsonObj) {

        JsonObject ret = new JsonObject();

        for (Map.Entry<String, JsonElement> elem : jsonObj.entrySet()) {

            ret.add(elem.getKey(), elem.getValue());
        }

        return ret;
    }
}
