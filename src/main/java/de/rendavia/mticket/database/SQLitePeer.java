/*
 * Generic base for SQLite table access, where subclasses name the table and primary key and
 * convert objects to ContentValues. save, delete and idExists build primary-key queries from
 * those. save chooses update or insert by looking the key up first, and reports an id either way.
 * All peers share one static database handle, which is reset from the provider whenever any peer
 * is built.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class SQLitePeer<Obj> {


    protected Context mContext;
    protected DatabaseProvider mDatabaseProvider;
    /**
     * Static, so constructing any peer replaces the handle for every other peer.
     */
    protected static SQLiteDatabase mDatabase;

    public SQLitePeer(Context context, DatabaseProvider dbProvider) {
        mDatabaseProvider = dbProvider;
        mDatabase = dbProvider.getWritableDatabase();
        mContext = context;
    }

    // ================= OPERATIONS ===================//

    public String save(Obj object) {
        ContentValues values = getContentValuesFromObject(object);

        // An object without its key is inserted. With a key, an existing row is updated and the
        // key is returned as given, while a key not yet in the table is inserted along with it.
        if (values.containsKey(getPrimaryKeyName())) {
            String id = values.getAsString(getPrimaryKeyName());
            if (idExists(id)) {
                update(values, id);
                return id;

            } else {
                insert(values);
            }
        } else {
            insert(values);
        }

        // After an insert this reports the connection's most recent inserted rowid.
        return getLastInsertedId();
    }


    protected void insert(ContentValues values) {
        mDatabase.insert(getTableName(), null, values);
    }

    protected void update(ContentValues values, String id) {
        // The key is removed from the values so the update changes only the other columns, and the
        // WHERE clause picks the row by id.
        values.remove(getPrimaryKeyName());
        if (idExists(id)) {
            String where = getPrimaryKeyName() + " = ?";
            String param = String.valueOf(id);
            mDatabase.update(getTableName(), values, where, new String[]{param});
        }
    }

    public void delete(Obj object) {

        ContentValues values = getContentValuesFromObject(object);
        String id = values.getAsString(getPrimaryKeyName());

        if (idExists(id)) {
            String where = getPrimaryKeyName() + "=?";
            String param = String.valueOf(id);
            mDatabase.delete(getTableName(), where, new String[]{param});
        }
    }

    public boolean idExists(String id) {
        String where = getPrimaryKeyName() + "=?";
        String param = String.valueOf(id);

        Cursor c = mDatabase.query(getTableName(), null, where,
                new String[]{param}, null, null, null);

        int numResults = c.getCount();
        c.close();

        return numResults > 0;
    }

    public String getLastInsertedId() {
        // Queried over the table, last_insert_rowid() yields one identical row per table row, so
        // only the first row is read.
        String[] select = {"last_insert_rowid() AS lid"};

        Cursor c = mDatabase.query(getTableName(), select, null, null, null,
                null, null);
        c.moveToNext();
        String id = c.getString(c.getColumnIndex("lid"));
        c.close();

        return id;
    }

    // ================== ABSTRACT ==================== //

    protected abstract String getPrimaryKeyName();

    protected abstract String getTableName();

    protected abstract Obj getObjectFromCursor(Cursor cursor);

    protected abstract ContentValues getContentValuesFromObject(Obj ObjectId);

}
