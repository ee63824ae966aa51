/*
 * Persists favorites in the favorite table through the SQLitePeer base. Each favorite holds a
 * name, a product id, a JSON string of field values and an optional summary. Callers can store a
 * favorite from its parts, check whether a name is taken and read back the whole table. Whether
 * the summary is written depends on the backend that is active at each save.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.util.ArrayList;

public class FavoritePeer extends SQLitePeer<BaseFavorite> {

    /**
     * Log tag for the verbose line written for each favorite read from a cursor.
     */
    private static final String TAG = FavoritePeer.class.getSimpleName();
    public static final String TABLE_NAME = "favorite";
    public static final String PRIMARY_KEY = "favorite_id";


    // FAVORITE_NAME(String), FAVORITE_PRODUCT_ID(int), FAVORITE_FIELD_VALUES(Json String), FAVORITE_FIELD_SUMMARY(String)
    public enum Columns {
        FAVORITE_NAME("favorite_name"),
        FAVORITE_PRODUCT_ID("favorite_product_id"),
        FAVORITE_FIELD_VALUES("favorite_field_values"),
        FAVORITE_FIELD_SUMMARY("favorite_field_summary");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    public FavoritePeer(Context c, DatabaseProvider dbProvider) {
        super(c, dbProvider);
    }

    // the summary is only stored if the active backend shows additional favorite infos
    @Override
    protected ContentValues getContentValuesFromObject(BaseFavorite f) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.FAVORITE_NAME.key, f.getFavoriteName());
        contentVals.put(Columns.FAVORITE_PRODUCT_ID.key, f.getFavoriteProductId());
        contentVals.put(Columns.FAVORITE_FIELD_VALUES.key, f.getFavoriteJsonFields());
        // A negative id leaves the key out, so the insert carries no explicit key.
        if (f.getFavoriteId() >= 0) {
            contentVals.put(PRIMARY_KEY, f.getFavoriteId());
        }

        // Checked at every save, so the same favorite may be stored with or without a summary
        // depending on which backend is active. When the check fails, the column is simply absent
        // from the values.
        if (BackendManager.getActiveBackend().showAdditionalFavoriteInfos()) {
            contentVals.put(Columns.FAVORITE_FIELD_SUMMARY.key, f.getFavoriteJsonFieldSummary());
        }

        return contentVals;
    }

    @Override
    protected BaseFavorite getObjectFromCursor(Cursor c) {
        BaseFavorite f = new BaseFavorite();
        f.setFavoriteId(c.getInt(c.getColumnIndex(getPrimaryKeyName())));
        f.setFavoriteName(c.getString(c.getColumnIndex(Columns.FAVORITE_NAME.key)));
        f.setFavoriteProductId(c.getInt(c.getColumnIndex(Columns.FAVORITE_PRODUCT_ID.key)));
        f.setFavoriteJsonFields(c.getString(c.getColumnIndex(Columns.FAVORITE_FIELD_VALUES.key)));
        // The summary column is read whatever the backend setting, so favorites saved without it
        // come back with whatever that column holds.
        f.setFavoriteJsonFieldSummary(c.getString(c.getColumnIndex(Columns.FAVORITE_FIELD_SUMMARY.key)));
        LogCat.v(TAG, "fav: " + f.getFavoriteName());
        return f;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Assembles a BaseFavorite from its parts without setting an id and passes it to the inherited
     * save.
     */
    public void save(int productId, String name, String values, String summary) {
        BaseFavorite f = new BaseFavorite();
        f.setFavoriteJsonFields(values);
        f.setFavoriteName(name);
        f.setFavoriteProductId(productId);
        f.setFavoriteJsonFieldSummary(summary);
        save(f);
    }

    /**
     * Matches the exact name through a bound argument, so quotes in the name need no escaping.
     * Returns true when at least one row has that name.
     */
    public boolean nameExists(String name) {
        String selection = Columns.FAVORITE_NAME.key + "=?";
        String[] selectionArgs = {name};
        Cursor cursor = mDatabase.query(getTableName(), null, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public ArrayList<BaseFavorite> getFavorites() {
        // No selection and no ordering, so every favorite comes back in whatever order the
        // database yields.
        Cursor c = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
        ArrayList<BaseFavorite> favorites = new ArrayList<>();

        while (c.moveToNext()) {
            BaseFavorite fav = getObjectFromCursor(c);
            favorites.add(fav);
        }

        c.close();
        return favorites;
    }

}
