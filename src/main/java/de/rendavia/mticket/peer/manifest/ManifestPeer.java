/*
 * Builds the manifest model from the server's JSON object and, as a side effect, stores its
 * semesters and holidays through dedicated peers. deserialize reads each key in a fixed order. The
 * semester and holiday parts are delegated to SemesterPeer and HolidayPeer through freshly built
 * Gson instances, each of which saves what it parses. The product id arrays and the scalar
 * settings are only copied into the model.
 */
package de.rendavia.mticket.peer.manifest;

import android.Manifest;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.productlist.BaseManifest;
import de.rendavia.mticket.model.productlist.BaseSemester;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deserializes json response and inserts semesters and holidays into the database
 */

public class ManifestPeer implements JsonDeserializer<BaseManifest> {
    private static final String TAG  = Manifest.class.getSimpleName();
    protected DatabaseProvider mDatabaseProvider;
    protected Context mContext;

    public ManifestPeer(Context c, DatabaseProvider dbProvider){
        super();
        mDatabaseProvider = dbProvider;
        mContext = c;
    }

    @Override
    public BaseManifest deserialize(JsonElement jsonElement, Type type,
                                JsonDeserializationContext context) throws JsonParseException {
        long start_timestamp = System.currentTimeMillis();
        BaseManifest manifest = new BaseManifest();
        // Every key below is read with get, which returns null for an absent key. A missing key
        // therefore fails with a NullPointerException instead of falling back to a default.
        JsonObject jObj = jsonElement.getAsJsonObject();

        List<Integer> updated = deserializeProductIdsArray(jObj.get("products_updated").getAsJsonArray());
        manifest.setProductsUpdated(updated);

        List<Integer> all = deserializeProductIdsArray(jObj.get("products_all").getAsJsonArray());
        manifest.setAllProducts(all);

        HashMap<Integer, List<BaseSemester>> semester = deserializeSemester(jObj.get("semester").getAsJsonObject());
        manifest.setSemester(semester);

        List<Long> holidays = deserializeHolidays(jObj.get("holidays").getAsJsonArray());
        manifest.setHolidays(holidays);

        manifest.setAnonymousType(jObj.get("anonymous_type").getAsString());
        manifest.setDefaultPaymentMethodSettable(jObj.get("default_payment_method_settable").getAsBoolean());
        manifest.setKeepInvalidTicketsInSeconds(jObj.get("keep_invalid_tickets_in_seconds").getAsInt());

        LogCat.v(TAG, "Deserialization of " + BaseManifest.class.getSimpleName() + " object finished. Required time: " +
                (System.currentTimeMillis() - start_timestamp) + "ms");

        return manifest;
    }

    private List<Integer> deserializeProductIdsArray(JsonArray jArr){
        ArrayList<Integer> intArr = new ArrayList<Integer>();
        // Elements that are not numeric make getAsInt throw, which aborts the whole manifest.
        for(int i = 0; i < jArr.size(); i++){
            intArr.add(jArr.get(i).getAsInt());
        }
        return intArr;
    }

    private HashMap<Integer, List<BaseSemester>> deserializeSemester(JsonObject jObj){
        HashMap<Integer, List<BaseSemester>> semesterObj = new HashMap<Integer, List<BaseSemester>>();
        // Keys of the semester object are semester types. For example, {"2": [a, b]} yields an
        // entry 2 mapped to the two parsed semesters, each stamped with type 2. A non-numeric key
        // throws NumberFormatException.
        for(Map.Entry<String, JsonElement> e : jObj.entrySet()){
            int semesterType = Integer.parseInt(e.getKey());
            // A new peer per entry carries that entry's type. Because it is registered for
            // BaseSemester, it parses and saves each list element separately, each in its own
            // transaction.
            SemesterPeer deserializer = new SemesterPeer(mContext, mDatabaseProvider, semesterType);
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(BaseSemester.class, deserializer);
            Gson gson = gsonBuilder.create();

            Type listType = new TypeToken<List<BaseSemester>>() {}.getType();
            List<BaseSemester> semesters = gson.fromJson(e.getValue(), listType);
            semesterObj.put(semesterType, semesters);
        }
        return semesterObj;
    }

    private List<Long> deserializeHolidays(JsonArray jArr){
        HolidayPeer deserializer = new HolidayPeer(mContext, mDatabaseProvider);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Type listType = new TypeToken<List<Long>>() {}.getType();
        // The adapter is registered for the whole List<Long> type, so the array is parsed and
        // saved once as a unit rather than per element.
        gsonBuilder.registerTypeAdapter(listType, deserializer);
        Gson gson = gsonBuilder.create();

        ArrayList<Long> holidays = gson.fromJson(jArr, listType);
        return holidays;
    }
}
