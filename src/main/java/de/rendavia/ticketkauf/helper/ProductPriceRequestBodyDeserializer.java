/*
 * Gson deserializer that fills the instance returned by ProductPriceRequestBody.getInstance() from
 * a JSON object by reflection, and returns that instance. Each JSON key is matched to a declared
 * field of the same name. Primitives go into double or String fields, arrays into List fields of
 * SubProductRequestBody or String, and nested objects into fields declared as Object, as string
 * maps. An exception on one key skips only that key, so keys with no such field and unconvertible
 * values leave fields as they were.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.SubProductRequestBody;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductPriceRequestBodyDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {

        return deserializeRequestBody(jsonElement, type, context);
    }

    public ProductPriceRequestBody deserializeRequestBody(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {

        ProductPriceRequestBody productPriceRequestBody = ProductPriceRequestBody.getInstance();
        // Outside the try, so a root that is not a JSON object throws out of deserialize instead
        // of being skipped.
        JsonObject jObj = jsonElement.getAsJsonObject();

        for (Map.Entry<String, JsonElement> elem : jObj.entrySet()) {

            try {

                Field classVariable = productPriceRequestBody.getClass().getDeclaredField(elem.getKey());

                if (!classVariable.isAccessible()) {

                    classVariable.setAccessible(true);
                }

                // A JSON null matches none of the three branches, so its field keeps its previous
                // value.
                if (elem.getValue().isJsonPrimitive()) {

                    // Other field types, such as int or boolean, are not set; a string primitive
                    // like "1.5" still fills a double field as 1.5.
                    if (classVariable.getType().equals(double.class)) {

                        classVariable.set(productPriceRequestBody, elem.getValue().getAsDouble());

                    } else if (classVariable.getType().equals(String.class)) {

                        classVariable.set(productPriceRequestBody, elem.getValue().getAsString());
                    }
                } else if (elem.getValue().isJsonArray()) {

                    if (classVariable.getType().equals(List.class)) {

                        Type listType = classVariable.getGenericType();
                        // A raw List field has no ParameterizedType, so this cast throws and the
                        // key is skipped.
                        Class<?> listClass = (Class<?>) ((ParameterizedType) listType).getActualTypeArguments()[0];

                        if (listClass.equals(SubProductRequestBody.class)) {

                            Gson gson = new Gson();

                            classVariable.set(productPriceRequestBody, gson.fromJson(elem.getValue().getAsJsonArray(), listType));
                        } else if (listClass.equals(String.class)) {

                            Gson gson = new Gson();

                            classVariable.set(productPriceRequestBody, gson.fromJson(elem.getValue().getAsJsonArray(), listType));
                        }
                    }
                } else if (elem.getValue().isJsonObject()) {

                    if (classVariable.getType().equals(Object.class)) {

                        // A nested object like {"a":"1"} becomes a HashMap with key a and value
                        // "1".
                        Type listType = new TypeToken<HashMap<String, String>>() {
                        }.getType();

                        Gson gson = new Gson();

                        classVariable.set(productPriceRequestBody, gson.fromJson(elem.getValue().getAsJsonObject(), listType));
                    }
                }
            } catch (Exception ignored) {

            }
        }

        return productPriceRequestBody;
    }
}
