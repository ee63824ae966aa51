/*
 * Builds a BaseLayoutField from a JSON object by checking each known key and copying its value.
 * The type, label, description, name and request_block keys are read as strings, and content is
 * wrapped in a JsonObjectMap. A key that is absent leaves its setter uncalled, so that property
 * keeps the default of a fresh BaseLayoutField. deserialize only forwards to deserializeField.
 */
package de.rendavia.ticketkauf.productlist.view;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.ticketkauf.helper.JsonObjectMap;

import java.lang.reflect.Type;

/**
 * Deserializer for BaseLayoutField object.
 */
public class BaseLayoutFieldDeserializer implements JsonDeserializer<BaseLayoutField> {

    public static final String TYPE = "type";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    public static final String NAME = "name";
    public static final String REQUEST_BLOCK = "request_block";
    public static final String CONTENT = "content";
    public static final String VALIDATORS = "validators";

    @Override
    public BaseLayoutField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return deserializeField(json, typeOfT, jsonDeserializationContext);
    }

    public BaseLayoutField deserializeField(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BaseLayoutField retVal = null;

        // A JSON array, primitive or null yields a null result rather than an exception.
        if (json.isJsonObject()) {
            retVal = new BaseLayoutField();

            JsonObject jsonField = json.getAsJsonObject();
            // has() is also true for a key set to JSON null, and getAsString then throws instead
            // of skipping that key.
            if (jsonField.has(TYPE)) {
                retVal.setType(jsonField.get(TYPE).getAsString());
            }
            if (jsonField.has(LABEL)) {
                retVal.setLabel(jsonField.get(LABEL).getAsString());
            }
            if (jsonField.has(DESCRIPTION)) {
                retVal.setDescription(jsonField.get(DESCRIPTION).getAsString());
            }
            if (jsonField.has(NAME)) {
                retVal.setName(jsonField.get(NAME).getAsString());
            }
            if (jsonField.has(REQUEST_BLOCK)) {
                retVal.setRequestBlock(jsonField.get(REQUEST_BLOCK).getAsString());
            }
            if (jsonField.has(CONTENT)) {
                // If content holds an array or a primitive rather than an object, getAsJsonObject
                // throws IllegalStateException.
                JsonObject jsonContent = jsonField.get(CONTENT).getAsJsonObject();
                JsonObjectMap content = new JsonObjectMap(jsonContent);
                retVal.setContent(content);
            }
        }

        return retVal;
    }
}
