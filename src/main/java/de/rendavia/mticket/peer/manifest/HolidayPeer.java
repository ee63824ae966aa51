/*
 * Stores the manifest's holiday dates as a single row. Gson hands the holiday array to
 * deserialize, deserializeObject turns each date string into a Long timestamp, and the inherited
 * save writes the whole list as JSON text under a fixed key. getObjectFromCursor reads that text
 * back into the list.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.BasePeer;
import de.rendavia.mticket.peer.DatePeer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Deserializes and inserts the json object into the holiday table
 * The holiday list is always stored under the same primary key
 */

public class HolidayPeer extends BasePeer<List<Long>> {
    public static final String TABLE_NAME = "holidays";
    public static final String PRIMARY_KEY = "holidays_id";
    protected int mSemesterType;

    public HolidayPeer(Context c, DatabaseProvider dbProvider){
        super(c, dbProvider);
    }

    @Override
    protected List<Long> deserializeObject(JsonElement jsonElement) {
        // DatePeer parses each element with the day pattern. The inherited gson field is replaced
        // by this configured instance.
        DatePeer deserializer = new DatePeer("yyyy-MM-dd");
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Long.class, deserializer);
        gson = gsonBuilder.create();

        Type listType = new TypeToken<List<Long>>() {}.getType();
        return gson.fromJson(jsonElement, listType);
    }

    @Override
    protected ContentValues getContentValuesFromObject(List<Long> holidays){
        ContentValues contentVals = new ContentValues();

        // The key is always 1, so each save targets the same row rather than adding one per
        // manifest.
        contentVals.put(PRIMARY_KEY, 1);

        Gson gson = new Gson();
        Type listType = new TypeToken<List<Long>>() {}.getType();
        String s = gson.toJson(holidays, listType);
        contentVals.put(Columns.HOLIDAYS.key, s);
        return contentVals;
    }

    @Override
    protected List<Long> getObjectFromCursor(Cursor c){
        // The stored text already holds numbers, so a plain Gson parses it without the date
        // adapter.
        String s = c.getString(c.getColumnIndex(Columns.HOLIDAYS.key));
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Long>>() {}.getType();
        return gson.fromJson(s, listType);
    }

    @Override
    protected String getTableName(){
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName(){
        return PRIMARY_KEY;
    }

    public enum Columns{
        HOLIDAYS("holidays");

        public String key;

        Columns(String key){
            this.key = key;
        }
    }
}
