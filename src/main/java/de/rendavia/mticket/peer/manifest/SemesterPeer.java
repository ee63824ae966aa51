/*
 * Parses semesters from JSON, stores them in the semester table and reads them back. The semester
 * type is fixed per instance: it is stamped onto every parsed semester and used as the filter in
 * getSemesterBySemesterType. getContentValuesFromObject and getObjectFromCursor map the same four
 * columns plus the key in both directions.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.productlist.BaseSemester;
import de.rendavia.mticket.peer.BasePeer;
import de.rendavia.mticket.peer.DatePeer;

import java.util.ArrayList;
import java.util.List;

/**
 * Deserialized and inserts the json object into the semester table
 */

public class SemesterPeer extends BasePeer<BaseSemester> {
    public static final String TABLE_NAME = "semester";
    public static final String PRIMARY_KEY = "semester_id";
    protected int mSemesterType;

    public SemesterPeer(Context c, DatabaseProvider dbProvider, int semesterType){
        super(c, dbProvider);
        mSemesterType = semesterType;
    }

    @Override
    protected BaseSemester deserializeObject(JsonElement jsonElement) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Values that Gson reads into Long fields are taken as day-format date strings and
        // converted to timestamps.
        gsonBuilder.registerTypeAdapter(Long.class, new DatePeer("yyyy-MM-dd"));
        gson = gsonBuilder.create();

        BaseSemester semester = gson.fromJson(jsonElement, BaseSemester.class);
        // Any type read from the JSON is overwritten by the one this peer was built with.
        semester.setSemesterType(mSemesterType);
        return semester;
    }

    @Override
    protected ContentValues getContentValuesFromObject(BaseSemester s){
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.NAME.key, s.getName());
        contentVals.put(Columns.SEMESTER_TYPE.key, s.getSemesterType());
        contentVals.put(Columns.BEGIN.key, s.getBegin());
        contentVals.put(Columns.END.key, s.getEnd());

        // A negative id leaves the key column out, so the row values then carry no primary key.
        if(s.getId() >= 0){
            contentVals.put(PRIMARY_KEY, s.getId());
        }
        return contentVals;
    }

    @Override
    protected BaseSemester getObjectFromCursor(Cursor c){
        BaseSemester semester = new BaseSemester();
        semester.setId(c.getInt(c.getColumnIndex(getPrimaryKeyName())));
        semester.setSemesterType(c.getInt(c.getColumnIndex(SemesterPeer.Columns.SEMESTER_TYPE.key)));
        semester.setName(c.getString(c.getColumnIndex(SemesterPeer.Columns.NAME.key)));
        semester.setBegin(c.getLong(c.getColumnIndex(SemesterPeer.Columns.BEGIN.key)));
        semester.setEnd(c.getLong(c.getColumnIndex(SemesterPeer.Columns.END.key)));
        return semester;
    }

    @Override
    protected String getTableName(){
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName(){
        return PRIMARY_KEY;
    }

    /**
     * returns all semester for the semester type given in the constructor
     */
    public List<BaseSemester> getSemesterBySemesterType(){
        Cursor c = mDatabase.query(TABLE_NAME, null, Columns.SEMESTER_TYPE + "=?", new String[]{String.valueOf(mSemesterType)}, null, null, null);

        ArrayList<BaseSemester> semester = new ArrayList<BaseSemester>();
        // moveToFirst returns false on an empty result, so no rows yields an empty list. Otherwise
        // the do-while visits each row once.
        if (c.moveToFirst()) {
            do {
                semester.add(getObjectFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return semester;
    }

    public List<BaseSemester> getAllSemester(){
        Cursor c = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);

        ArrayList<BaseSemester> semester = new ArrayList<BaseSemester>();
        // A new cursor sits before the first row, so moveToNext both advances and ends the loop at
        // once on an empty table.
        while(c.moveToNext()){
            semester.add(getObjectFromCursor(c));
        }
        c.close();

        return semester;
    }

    /**
     * Column names shared by the write and read mappings above.
     */
    public enum Columns{
        NAME("name"),
        SEMESTER_TYPE("semester_type"),
        BEGIN("begin"),
        END("end");

        public String key;

        Columns(String key){
            this.key = key;
        }
    }
}
