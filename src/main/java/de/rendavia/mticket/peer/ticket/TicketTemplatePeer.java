/*
 * Stores one ticket's template in the ticket_template table and reads it back, keyed by the ticket
 * id given at construction. Writing goes through getContentValuesFromObject, which turns header,
 * images and styles into JSON object text and pages into JSON array text. Reading goes through
 * getObjectFromCursor, which parses those columns back with Gson. deserializeObject builds a
 * template from a JSON tree instead and stamps it with the same ticket id. getTemplate and
 * deleteTemplate both filter the ticket column by mTicketId, and the static getTemplate wraps
 * construction, lookup and closing of the provider in one call.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderDeserializer;
import de.rendavia.mticket.model.ticket.TicketHeaderSerializer;
import de.rendavia.mticket.peer.BasePeer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class TicketTemplatePeer extends BasePeer<BaseTicketTemplate> {

    private static final String TAG = TicketTemplatePeer.class.getSimpleName();

    public static final String TABLE_NAME = "ticket_template";
    public static final String PRIMARY_KEY = "ticket_template_id";

    /**
     * Columns other than the primary key; key holds the exact column name used in every
     * ContentValues put and cursor lookup in this class.
     */
    public static enum Columns {

        // data base columns
        TICKET("ticket"),
        HEADER("header"),
        IMAGES("images"),
        STYLES("styles"),
        PAGES("pages");

        // instance variables
        public String key;

        /**
         * constructor for the objects of the enumeration
         * 
         * @param key
         *            database column name
         */
        private Columns(final String key) {
            this.key = key;
        }
    }

    /**
     * Ticket id this peer is bound to: it filters queries and deletes, and deserializeObject
     * copies it onto the templates it builds, so one instance serves one ticket.
     */
    private String mTicketId;

    /**
     * Create a new TicketTemplatePeer
     * 
     * @param c
     * @param dbProvider
     * @param ticketId
     */
    public TicketTemplatePeer(final Context c, final DatabaseProvider dbProvider, final String ticketId) {
        super(c, dbProvider);
        mTicketId = ticketId;
    }

    @Override
    protected BaseTicketTemplate deserializeObject(JsonElement jsonElement) {

        long start_timestamp = System.currentTimeMillis();
        BaseTicketTemplate btt;
        try {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(BaseTicketTemplate.class,
                    new BaseTicketTemplateDeserializer());
            final Gson gson = builder.create();

            btt = gson.fromJson(jsonElement, BaseTicketTemplate.class);
        } catch (Exception e) {
            // Any parse failure yields an empty template instead of an exception, so the caller
            // still gets a non-null object that then receives mTicketId.
            btt = new BaseTicketTemplate();
            LogCat.stackTrace("TicketTemplateAdapter", "deserializeObject of BaseTicketTemplate FAILED!", e);
        }
        btt.setTicketId(mTicketId);

        LogCat.v(TAG, "Deserialization of " +
                BaseTicketTemplate.class.getSimpleName() + " object finished. " +
                "Required time: "
                + (System.currentTimeMillis() - start_timestamp) + "ms");
        return btt;
    }

    @Override
    protected ContentValues getContentValuesFromObject(final BaseTicketTemplate tt) {
        final ContentValues contentVals = new ContentValues();

        final GsonBuilder builder = new GsonBuilder();
        // The same Gson handles all four parts; the registered serializer applies wherever
        // TicketHeaderCompilation appears inside the header.
        builder.registerTypeAdapter(TicketHeaderCompilation.class, new TicketHeaderSerializer());
        final Gson gson = builder.create();

        // A null part is stored as empty JSON ("{}" here and for images and styles, "[]" for
        // pages), so each column always holds JSON text.
        String header = "{}";
        if (tt.getHeader() != null) {
            // getAsJsonObject requires the header to serialize to a JSON object; Gson throws if
            // the tree is an array or primitive.
            final JsonObject jsonHeader = gson.toJsonTree(tt.getHeader()).getAsJsonObject();
            header = jsonHeader.toString();
        }
        contentVals.put(Columns.HEADER.key, header);

        String images = "{}";
        if (tt.getImages() != null) {
            final JsonObject jsonImages = gson.toJsonTree(tt.getImages()).getAsJsonObject();
            images = jsonImages.toString();
        }
        contentVals.put(Columns.IMAGES.key, images);

        String styles = "{}";
        if (tt.getStyles() != null) {
            final JsonObject jsonStyles = gson.toJsonTree(tt.getStyles()).getAsJsonObject();
            styles = jsonStyles.toString();
        }
        contentVals.put(Columns.STYLES.key, styles);

        String pages = "[]";
        if (tt.getPages() != null) {
            // Pages must serialize to a JSON array, matching the List<String> type used when
            // reading the column back.
            final JsonArray jsonPages = gson.toJsonTree(tt.getPages()).getAsJsonArray();
            pages = jsonPages.toString();
        }
        contentVals.put(Columns.PAGES.key, pages);

        contentVals.put(Columns.TICKET.key, tt.getTicketId());

        // Only set if already set
        if (tt.getTicketTemplateId() >= 0) {
            // Only a non-negative id, 0 included, is written; with an id of -1, for example, the
            // primary key is left out of the values.
            contentVals.put(PRIMARY_KEY, tt.getTicketTemplateId());
        }
        return contentVals;
    }

    @Override
    protected BaseTicketTemplate getObjectFromCursor(Cursor c) {
        final BaseTicketTemplate template = new BaseTicketTemplate();

        template.setTicketTemplateId(c.getInt(c.getColumnIndex(PRIMARY_KEY)));
        template.setTicketId(c.getString(c.getColumnIndex(Columns.TICKET.key)));

        String json = null;
        final Gson gson = new Gson();
        // TypeToken () {}.getType() == HashMap<String, String>
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();

        // Header
        json = c.getString(c.getColumnIndex(Columns.HEADER.key));
        LogCat.v("TicketTemplatePeer", "TicketHeader Json: " + json);

        final GsonBuilder builder = new GsonBuilder();
        // A second Gson is needed because the header text must be read with
        // TicketHeaderDeserializer, mirroring the serializer used when writing; the plain gson
        // suffices for the string maps and the list.
        builder.registerTypeAdapter(TicketHeaderCompilation.class, new TicketHeaderDeserializer());
        final Gson gson2 = builder.create();
        final TicketHeader header = gson2.fromJson(json, TicketHeader.class);
        template.setHeader(header);

        // Styles
        json = c.getString(c.getColumnIndex(Columns.STYLES.key));
        // styles is parsed now
        final HashMap<String, String> styles = gson.fromJson(json, type);
        template.setStyles(styles);

        // Images
        json = c.getString(c.getColumnIndex(Columns.IMAGES.key));
        // images is parsed now
        final HashMap<String, String> images = gson.fromJson(json, type);

        template.setImages(images);

        // Pages
        type = new TypeToken<List<String>>() {
        }.getType();
        json = c.getString(c.getColumnIndex(Columns.PAGES.key));
        // The type variable now holds List<String>, since pages were written as a JSON array
        // rather than an object.
        final List<String> pages = gson.fromJson(json, type);

        template.setPages(pages);

        return template;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    public BaseTicketTemplate getTemplate() {
        final Cursor c = mDatabase.query(TABLE_NAME, null, Columns.TICKET.key + "=?",
                new String[] { mTicketId }, null, null, null);
        BaseTicketTemplate template = null;

        // Each matching row overwrites the previous result, so the last row the cursor returns
        // wins; with no rows the method returns null.
        while (c.moveToNext()) {
            template = getObjectFromCursor(c);
        }

        // The cursor is closed before returning, as the template already holds copies of every
        // column value.
        c.close();
        return template;
    }

    public void deleteTemplate() {
        mDatabase.delete(getTableName(), Columns.TICKET.key + "=?", new String[] { mTicketId });
    }

    public static BaseTicketTemplate getTemplate(final Context c, final String ticketId) {
        final DatabaseProvider dbProvider = DatabaseProvider.getInstance(c);
        final TicketTemplatePeer templateAdapter = new TicketTemplatePeer(c, dbProvider, ticketId);
        final BaseTicketTemplate template = templateAdapter.getTemplate();

        // This helper opens the provider, does one lookup and closes it again, so callers need no
        // peer instance of their own.
        dbProvider.close();
        return template;
    }
}
