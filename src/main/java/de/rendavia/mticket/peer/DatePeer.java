/*
 * Gson adapter that turns a JSON date string into a Long timestamp, using the date pattern given
 * at construction.
 */
package de.rendavia.mticket.peer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.common.ConvertUtils;

import java.lang.reflect.Type;

public class DatePeer implements JsonDeserializer<Long> {
    private String mDateFormat;

    public DatePeer(String dateFormat) {
        mDateFormat = dateFormat;
    }

    @Override
    public Long deserialize(JsonElement jsonElement, Type type,
                              JsonDeserializationContext context) throws JsonParseException {
        // toString keeps the JSON quotes around a string value, so the pattern is wrapped in the
        // same quotes to match it.
        return ConvertUtils.StringToTimeStamp("\"" + mDateFormat + "\"", jsonElement.toString());
    }
}
