/*
 * Gson deserializer that builds a BaseLayoutField from a JSON object by copying each member into
 * the declared field of the same name through reflection. deserialize only delegates to
 * parseBaseLayoutField, which does all the work.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.model.product.BaseLayoutField;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a BaseLayoutField by reflection: each JSON entry is written to the declared field of the same name, primitives
 * as String and objects as raw HashMap<String, Object>.
 */
public class BaseLayoutFieldDeserializer implements JsonDeserializer
{

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {

        return parseBaseLayoutField(json, type, context);
    }

    public BaseLayoutField parseBaseLayoutField(final JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        final BaseLayoutField field = new BaseLayoutField();

        // getAsJsonObject throws if the element is not a JSON object, so the top level must be an
        // object.
        JsonObject jObj = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> elem : jObj.entrySet())
        {
            try
            {
                // getDeclaredField only finds fields declared on BaseLayoutField itself, not
                // inherited ones.
                Field classVariable = field.getClass().getDeclaredField(elem.getKey());
                if (!classVariable.isAccessible())
                {
                    classVariable.setAccessible(true);
                }
                // Primitives are stored as their string form, so 3 becomes "3", and nested objects
                // become a HashMap. Arrays and JSON nulls match neither branch and leave the field
                // untouched.
                if (elem.getValue().isJsonPrimitive())
                {
                    classVariable.set(field, elem.getValue().getAsString());
                }
                else if (elem.getValue().isJsonObject())
                {
                    HashMap<String, Object> hm = JsonConverter.toMap(elem.getValue().getAsJsonObject());
                    classVariable.set(field, hm);
                }
            }
            catch (Exception e)
            {
                // Any reflection failure, such as an unknown key or a field type that cannot hold
                // the value, is printed and only that entry is skipped. The remaining entries are
                // still processed.
                e.printStackTrace();
            }

        }

        return field;
    }
}
