package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recursively copies a Gson tree into plain HashMaps and ArrayLists. Numbers stay as the Number
 * given by getAsNumber.
 */
public class JsonConverter {

	public static HashMap<String, Object> toMap(JsonObject jObj) {
		HashMap<String, Object> content = new HashMap<String, Object>();

		// JSON null values match no branch, so their keys are absent from the result map.
		for (Map.Entry<String, JsonElement> elem : jObj.entrySet()) {
			if (elem.getValue().isJsonPrimitive()) {
				JsonPrimitive value = elem.getValue().getAsJsonPrimitive();
				if (value.isString()) {
					content.put(elem.getKey(), value.getAsString());
				} else if (value.isBoolean()) {
					content.put(elem.getKey(), value.getAsBoolean());
				} else if(value.isNumber()){
					content.put(elem.getKey(), value.getAsNumber());
				}
			} else if (elem.getValue().isJsonObject()) {
				content.put(elem.getKey(), toMap(elem.getValue().getAsJsonObject()));
			} else if (elem.getValue().isJsonArray()) {
				content.put(elem.getKey(), toList(elem.getValue().getAsJsonArray()));
			}
		}
		return content;
	}

	public static List<Object> toList(final JsonArray jArray) {
		List<Object> content = new ArrayList<Object>();

		// Null array elements are skipped, so indices shift: ["a", null, "b"] gives a list of size
		// 2.
		for (JsonElement elem : jArray) {
			if (elem.isJsonPrimitive()) {
				JsonPrimitive value = elem.getAsJsonPrimitive();
				if (value.isString()) {
					content.add(elem.getAsString());
				} else if (value.isBoolean()) {
					content.add(elem.getAsBoolean());
				} else if(value.isNumber()){
					content.add(elem.getAsNumber());
				}
			} else if (elem.isJsonObject()) {
				content.add(toMap(elem.getAsJsonObject()));
			} else if (elem.isJsonArray()) {
				content.add(toList(elem.getAsJsonArray()));
			}
		}
		return content;
	}

}
