/*
 * Turns a ticket JSON object into a BaseTicket by reading each known attribute that is present and
 * leaving the others unset. Strings and date-times go through deserializeString and
 * deserializeDateTime, which give null or 0 for values of the wrong JSON type instead of throwing.
 * The nested template goes to a separate Gson instance with a TicketTemplatePeer adapter, which
 * receives the purchase id read earlier from the same object, so the purchase id must be parsed
 * before the template. Any parameters object is kept as raw JSON.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;

import java.lang.reflect.Type;

/**
 * The instance field mPurchaseId is written by deserialize and read by deserializeTicketTemplate,
 * so the two steps share state during one parse.
 */
public class BaseTicketDeserializer implements JsonDeserializer<BaseTicket> {

    private static final String TAG = BaseTicketDeserializer.class.getSimpleName();

    private static final String ATTR_PURCHASE_ID = "purchase_id";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_VU_NAME = "vu_name";
    private static final String ATTR_VU_ROLE = "vu_role";
    private static final String ATTR_VALIDITY_BEGIN = "validity_begin";
    private static final String ATTR_VALIDITY_END = "validity_end";
    private static final String ATTR_VALIDITY_STRING = "valid_datetime_string";
    private static final String ATTR_PURCHASE_DATETIME = "purchase_datetime";
    private static final String ATTR_DISTRIBUTION_METHOD = "distribution_method";
    private static final String ATTR_TEMPLATE = "template";

    private static final String ATTR_AZTEC_CONTENT = "aztec_content";
    private static final String ATTR_PARAMETERS = "parameters";

    /**
     * Pattern passed to ConvertUtils for validity_begin, validity_end and purchase_datetime: date
     * and time separated by a single space, with seconds.
     */
    private static final String mDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Purchase id of the ticket being parsed; it is set from purchase_id, passed to
     * TicketTemplatePeer, and set as the template's ticket id.
     */
    private String mPurchaseId;
    /**
     * Needed to obtain the DatabaseProvider and build the TicketTemplatePeer for the nested
     * template.
     */
    private Context mContext;

    public BaseTicketDeserializer(Context context) {
        mContext = context;
    }

    @Override
    public BaseTicket deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        long start_timestamp = System.currentTimeMillis();

        // A non-object element still yields an empty BaseTicket rather than null.
        BaseTicket result = new BaseTicket();

        if (json.isJsonObject()) {

            JsonObject rootObj = json.getAsJsonObject();

            if (rootObj.has(ATTR_PURCHASE_ID)) {
                // Stored in the field before the template is read further down; the template step
                // depends on this order.
                mPurchaseId = deserializeString(rootObj.get(ATTR_PURCHASE_ID));
                result.setPurchaseId(mPurchaseId);
            }

            if (rootObj.has(ATTR_TITLE)) {
                result.setTitle(deserializeString(rootObj.get(ATTR_TITLE)));
            }

            if (rootObj.has(ATTR_DESCRIPTION)) {
                result.setDescription(deserializeString(rootObj.get(ATTR_DESCRIPTION)));
            }

            if (rootObj.has(ATTR_VU_NAME)) {
                result.setVUName(deserializeString(rootObj.get(ATTR_VU_NAME)));
            }

            if (rootObj.has(ATTR_VU_ROLE)) {
                result.setVURole(deserializeString(rootObj.get(ATTR_VU_ROLE)));
            }

            // A missing or non-string date value becomes 0 through deserializeDateTime.
            if (rootObj.has(ATTR_VALIDITY_BEGIN)) {
                result.setValidityBegin(deserializeDateTime(rootObj.get(ATTR_VALIDITY_BEGIN)));
            }

            if (rootObj.has(ATTR_VALIDITY_END)) {
                result.setValidityEnd(deserializeDateTime(rootObj.get(ATTR_VALIDITY_END)));
            }

            if (rootObj.has(ATTR_VALIDITY_STRING)) {
                result.setValidDatetimeString(deserializeString(rootObj.get(ATTR_VALIDITY_STRING)));
            }

            if (rootObj.has(ATTR_PURCHASE_DATETIME)) {
                result.setPurchaseDatetime(deserializeDateTime(rootObj.get(ATTR_PURCHASE_DATETIME)));
            }

            if (rootObj.has(ATTR_DISTRIBUTION_METHOD)) {
                result.setDistributionMethod(deserializeString(rootObj.get(ATTR_DISTRIBUTION_METHOD)));
            }

            if (rootObj.has(ATTR_TEMPLATE)) {
                result.setTemplate(deserializeTicketTemplate(rootObj.get(ATTR_TEMPLATE)));
            }

            if (rootObj.has(ATTR_AZTEC_CONTENT)) {
                result.setAztecContent(deserializeString(rootObj.get(ATTR_AZTEC_CONTENT)));
            }

            // Only an object value is kept, as the JsonObject itself; an array or primitive under
            // parameters is ignored.
            if (rootObj.has(ATTR_PARAMETERS)) {
                if (rootObj.get(ATTR_PARAMETERS).isJsonObject()) {
                    result.setParameters(rootObj.get(ATTR_PARAMETERS).getAsJsonObject());
                }
            }
        }

        LogCat.v(TAG, "Deserialization of " + BaseTicketTemplate.class.getSimpleName() + " finished. Required time: " + (System.currentTimeMillis() - start_timestamp) + "ms");
        return result;
    }

    /**
     * @return the string value, or null if the element is not a string primitive
     */
    public String deserializeString(JsonElement json) {
        // JSON null, numbers, booleans, arrays and objects all fall through to null; a number such
        // as 42 is not converted to the string "42".
        String result = null;

        if (json.isJsonPrimitive()) {
            JsonPrimitive jPrim = json.getAsJsonPrimitive();
            if (jPrim.isString()) {
                result = jPrim.getAsString();
            }
        }

        return result;
    }


    /**
     * @return the parsed timestamp, or 0 if the element is not a string
     */
    public long deserializeDateTime(JsonElement json) {
        long result = 0;
        // Reuses deserializeString for the type check; a non-string gives null, and the timestamp
        // then stays 0.
        String datetime = deserializeString(json);

        if (datetime != null) {
            result = ConvertUtils.StringToTimeStamp(mDateTimeFormat, datetime);
        }
        return result;
    }

    /**
     * @param json
     * @return single deserialized ticket template
     */
    public BaseTicketTemplate deserializeTicketTemplate(JsonElement json) {

        BaseTicketTemplate result = null;

        if (json.isJsonObject()) {
            // A fresh Gson is built on each call because the TicketTemplatePeer adapter is
            // constructed with the current purchase id.
            GsonBuilder gsonBuilder = new GsonBuilder();

            gsonBuilder.registerTypeAdapter(BaseTicketTemplate.class, new TicketTemplatePeer(mContext, DatabaseProvider.getInstance(mContext), mPurchaseId));
            Gson gson = gsonBuilder.create();

            result = gson.fromJson(json, BaseTicketTemplate.class);
        }

        // set ticket id on template
        if (result != null) {
            result.setTicketId(mPurchaseId);
        }

        return result;
    }

}
