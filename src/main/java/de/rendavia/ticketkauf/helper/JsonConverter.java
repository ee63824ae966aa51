/*
 * Converts a Gson JsonObject or JsonArray into nested HashMaps and ArrayLists of Strings,
 * Booleans, Numbers, maps and lists. toMap and toList recurse into each other for nested objects
 * and arrays, and both hand numbers to toNumber.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recursively copies a Gson tree into plain HashMaps and ArrayLists. Numbers become the types that
 * their readers cast to (see toNumber).
 */
public class JsonConverter {

	public static HashMap<String, Object> toMap(JsonObject jObj) {
		HashMap<String, Object> content = new HashMap<String, Object>();

		// JSON null members match no branch, so their keys are absent from the result rather than
		// mapped to null.
		for (Map.Entry<String, JsonElement> elem : jObj.entrySet()) {
			if (elem.getValue().isJsonPrimitive()) {
				JsonPrimitive value = elem.getValue().getAsJsonPrimitive();
				if (value.isString()) {
					content.put(elem.getKey(), value.getAsString());
				} else if (value.isBoolean()) {
					content.put(elem.getKey(), value.getAsBoolean());
				} else if(value.isNumber()){
					content.put(elem.getKey(), toNumber(value));
				}
			} else if (elem.getValue().isJsonObject()) {
				content.put(elem.getKey(), toMap(elem.getValue().getAsJsonObject()));
			} else if (elem.getValue().isJsonArray()) {
				content.put(elem.getKey(), toList(elem.getValue().getAsJsonArray()));
			}
		}
		return content;
	}

	/**
	 * A whole number as Integer (Long when it does not fit), any other as Double.
	 */
	public static Number toNumber(JsonPrimitive value) {
		// Tries the narrowest type first. 42 passes intValueExact and returns Integer. 3000000000
		// overflows int and returns Long. 1.5 has a fractional part, fails both and returns
		// Double. A zero fraction such as 2.0 still yields Integer 2.
		BigDecimal number = value.getAsBigDecimal();
		try {
			return number.intValueExact();
		} catch (ArithmeticException notInt) {
			try {
				return number.longValueExact();
			} catch (ArithmeticException notLong) {
				return number.doubleValue();
			}
		}
	}

	public static List<Object> toList(final JsonArray jArray) {
		List<Object> content = new ArrayList<Object>();

		// Follows the same rules as toMap, except that JSON null elements are skipped, so the list
		// can be shorter than the array.
		for (JsonElement elem : jArray) {
			if (elem.isJsonPrimitive()) {
				JsonPrimitive value = elem.getAsJsonPrimitive();
				if (value.isString()) {
					content.add(elem.getAsString());
				} else if (value.isBoolean()) {
					content.add(elem.getAsBoolean());
				} else if(value.isNumber()){
					content.add(toNumber(value));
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
