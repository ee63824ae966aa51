/*
 * Represents a saved favourite for a product and turns its stored field-summary JSON into one
 * readable line. getFavoriteValuesSummary asks the no-argument flattener to parse the summary
 * string, which passes the parsed object to the recursive flattener. That walks nested objects and
 * arrays and collects every string-valued key into one shared map, which is then joined as key:
 * value pairs. Parse failures are logged and yield whatever was collected, so callers get a map
 * rather than an exception.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFavorite extends BaseModel {

    public static final String TAG = BaseFavorite.class.getSimpleName();

    /**
     * Starts at -1 until setFavoriteId assigns an id.
     */
    private int favorite_id = -1;
    private String favorite_name;
    private int favorite_product_id;
    private String favorite_field_values;
    private String favorite_field_summary;

    /**
     * Nothing in this class reads this list.
     */
    public static final ArrayList<String> DENIED_FAVORITE_NAMES;
    static {
        DENIED_FAVORITE_NAMES = new ArrayList<String>();
        DENIED_FAVORITE_NAMES.add("validity_begin");
        DENIED_FAVORITE_NAMES.add("validity_end");
        DENIED_FAVORITE_NAMES.add("validation_date");
    }

    public int getFavoriteId() {
        return favorite_id;
    }

    public void setFavoriteId(int favorite_id) {
        this.favorite_id = favorite_id;
    }

    public String getFavoriteName() {
        return favorite_name;
    }

    public void setFavoriteName(String ticket_name) {
        this.favorite_name = ticket_name;
    }

    public int getFavoriteProductId() {
        return favorite_product_id;
    }

    public void setFavoriteProductId(int favorite_product_id) {
        this.favorite_product_id = favorite_product_id;
    }

    public String getFavoriteJsonFields() {
        return favorite_field_values;
    }

    public void setFavoriteJsonFields(String fields) {
        this.favorite_field_values = fields;
    }

    public String getFavoriteJsonFieldSummary() {
        return favorite_field_summary;
    }

    public void setFavoriteJsonFieldSummary(String fieldSummary) {
        this.favorite_field_summary = fieldSummary;
    }

    protected Map<String, Object> getFavoriteFlattenedFieldsMap() {
        HashMap<String, Object> resultMap = new HashMap<>();
        // Summary JSON that is malformed or not an object is logged and gives an empty map.
        try {
            return getFavoriteFlattenedFieldsMap(new JSONObject(getFavoriteJsonFieldSummary()), resultMap);
        } catch (JSONException e) {
            LogCat.stackTrace(TAG, "jsonFieldSummary isn't an JsonObject!!", e);
        }
        return resultMap;
    }

    /**
     * Only String values are kept; nested objects and arrays are walked into the same map, and
     * numbers, booleans and nulls are dropped. A name seen twice keeps whichever value was put
     * last. Example: {"a":"1","b":{"c":"2"},"d":[{"e":"3"}],"n":5} gives a=1, c=2, e=3, with n
     * dropped.
     */
    protected Map<String, Object> getFavoriteFlattenedFieldsMap(Object any, HashMap<String, Object> resultMap) {
        try {
            if (any instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) any;
                JSONArray names = jsonObj.names();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    Object innerJsonObj = jsonObj.get(name);
                    if (innerJsonObj instanceof String) {
                        resultMap.put(name, innerJsonObj);
                    } else if ((innerJsonObj instanceof JSONObject) || (innerJsonObj instanceof JSONArray)) {
                        getFavoriteFlattenedFieldsMap(innerJsonObj, resultMap);
                    }
                }
            } else if (any instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) any;
                for (int i = 0; i < jsonArray.length(); i++) {
                    getFavoriteFlattenedFieldsMap(jsonArray.get(i), resultMap);
                }
            }
        } catch (Exception ex) {
            LogCat.stackTrace(TAG, "Exception occured while trying to parse JSON!", ex);
        }

        return resultMap;
    }

    /**
     * Joins entries as key: value, putting the separator plus a space only between entries; order
     * follows HashMap iteration, not the JSON. With ";" the map above could give a: 1; c: 2; e: 3.
     */
    public String getFavoriteValuesSummary(String seperator) {
        Map<String, Object> flattedMap = getFavoriteFlattenedFieldsMap();
        StringBuilder result = new StringBuilder();

        for (Iterator<Map.Entry<String, Object>> iterator = flattedMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> entry = iterator.next();
            result.append(entry.getKey() + ": " + entry.getValue());
            if (iterator.hasNext()) {
                result.append(seperator + " ");
            }
        }
        return result.toString();
    }

    /**
     * Uses a comma, e.g. a: 1, c: 2.
     */
    public String getFavoriteValuesSummary() {
        return getFavoriteValuesSummary(",");
    }

}
