/*
 * Stores tickets in the ticket table keyed by purchase_id and reads them back, using the database
 * handle, context and Gson field inherited from BasePeer. JSON is turned into a BaseTicket by
 * BaseTicketDeserializer. Flat ticket fields are mapped to ContentValues for writing and read back
 * from a Cursor; the template and parameters are not part of these rows. The query methods group
 * tickets as current, expired or future by comparing validity times with the timestamp from
 * ServiceUtils, with the end time extended by a delay. Static helpers open a DatabaseProvider, run
 * one instance query and close the provider.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.BasePeer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TicketPeer extends BasePeer<BaseTicket> {

    public static final String TABLE_NAME = "ticket";
    /**
     * Column holding the purchase id; it is kept apart from Columns but is written and read like
     * the other columns.
     */
    public static final String PRIMARY_KEY = "purchase_id";
    private static final String TAG = TicketPeer.class.getSimpleName();

    public TicketPeer(Context c, DatabaseProvider dbProvider) {
        super(c, dbProvider);
    }

    @Override
    protected BaseTicket deserializeObject(JsonElement jsonElement) {
        long start_timestamp = System.currentTimeMillis();

        GsonBuilder gsonBuilder = new GsonBuilder();

        // A new adapter is built on each call because BaseTicketDeserializer keeps the purchase id
        // of the ticket it is parsing.
        gsonBuilder.registerTypeAdapter(BaseTicket.class, new BaseTicketDeserializer(mContext));
        // Assigns the gson field inherited from BasePeer, replacing any instance it held.
        gson = gsonBuilder.create();

        BaseTicket ticket = gson.fromJson(jsonElement, BaseTicket.class);
        // Freshly parsed tickets are marked as not loading, which getContentValuesFromObject then
        // writes as 0.
        ticket.setLoading(false);

        LogCat.v(TAG, "Deserialization of " + BaseTicket.class.getSimpleName() + " object finished. Required time: " + (System.currentTimeMillis() - start_timestamp) + "ms");
        return ticket;
    }

    @Override
    protected ContentValues getContentValuesFromObject(BaseTicket t) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.TITLE.key, t.getTitle());
        contentVals.put(Columns.DESCRIPTION.key, t.getDescription());
        contentVals.put(Columns.VU_NAME.key, t.getVUName());
        contentVals.put(Columns.VU_ROLE.key, t.getVURole());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and getObjectFromCursor
        // maps only 1 back to true.
        contentVals.put(Columns.LOADING.key, t.isLoading() ? 1 : 0);
        contentVals.put(Columns.VALIDITY_BEGIN.key, t.getValidityBegin());
        contentVals.put(Columns.VALIDITY_END.key, t.getValidityEnd());
        contentVals.put(Columns.VALID_DATETIME_STRING.key, t.getValidDatetimeString());
        contentVals.put(Columns.DISTRIBUTION_METHOD.key, t.getDistributionMethod());
        contentVals.put(Columns.PURCHASE_DATETIME.key, t.getPurchaseDatetime());
        contentVals.put(PRIMARY_KEY, t.getPurchaseId());

        return contentVals;
    }

    @Override
    protected BaseTicket getObjectFromCursor(Cursor c) {
        BaseTicket t = new BaseTicket();

        // Each column is looked up by name with getColumnIndex, so these reads do not depend on
        // the order of columns in the query.
        t.setPurchaseId(c.getString(c.getColumnIndex(PRIMARY_KEY)));
        t.setTitle(c.getString(c.getColumnIndex(Columns.TITLE.key)));
        t.setDescription(c.getString(c.getColumnIndex(Columns.DESCRIPTION.key)));
        t.setVUName(c.getString(c.getColumnIndex(Columns.VU_NAME.key)));
        t.setVURole(c.getString(c.getColumnIndex(Columns.VU_ROLE.key)));
        t.setValidityBegin(c.getLong(c.getColumnIndex(Columns.VALIDITY_BEGIN.key)));
        t.setValidityEnd(c.getLong(c.getColumnIndex(Columns.VALIDITY_END.key)));
        t.setValidDatetimeString(c.getString(c.getColumnIndex(Columns.VALID_DATETIME_STRING.key)));
        t.setDistributionMethod(c.getString(c.getColumnIndex(Columns.DISTRIBUTION_METHOD.key)));
        t.setPurchaseDatetime(c.getLong(c.getColumnIndex(Columns.PURCHASE_DATETIME.key)));
        // Any stored value other than 1, including 0, reads back as false.
        t.setLoading((c.getInt(c.getColumnIndex(Columns.LOADING.key))) == 1 ? true : false);
        t.setHasTemplate((c.getInt(c.getColumnIndex(Columns.HAS_TEMPLATE.key))) == 1 ? true : false);

        return t;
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
     * Delete the stored ticket entries with the given ids
     */
    public void deleteTicketsById(List<String> ids) {
        // An empty list deletes nothing and skips the query; ids must not be null.
        if (ids.size() > 0) {
            String whereArgs[] = new String[ids.size()];
            String where = "";

            // Builds one placeholder per id joined by OR. For example, [a, b] gives "purchase_id =
            // ? OR purchase_id = ? " with whereArgs {a, b}, so the ids are bound as arguments, not
            // pasted into the SQL.
            for (int i = 0; i < ids.size(); i++) {
                whereArgs[i] = ids.get(i);

                if (i == 0) {
                    where += PRIMARY_KEY + " = ?";
                } else {
                    where += " OR " + PRIMARY_KEY + " = ? ";
                }
            }

            mDatabase.delete(TABLE_NAME, where, whereArgs);
        }
    }

    /**
     * Delete all tickets from table
     */
    public void deleteAllTickets() {
        // Reads every id first, then removes them all in one delete statement.
        List<String> ticketIds = getAllTicketIds();
        deleteTicketsById(ticketIds);
    }

    /**
     * @return List of available ticket ids
     */
    public ArrayList<String> getAllTicketIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // Fetches only the key column, since just the ids are needed.
        Cursor c = mDatabase.query(TABLE_NAME, new String[]{PRIMARY_KEY}, null, null, null, null, null);

        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndex(getPrimaryKeyName()));
            ids.add(id);
        }

        c.close();

        return ids;
    }

    /**
     * Gets a ticket by id
     *
     * @param c  Context
     * @param id Ticket id
     * @return Ticket object with the given id
     */
    public static BaseTicket getTicketById(Context c, String id) {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(c);
        TicketPeer ticketAdapter = new TicketPeer(c, dbProvider);
        // The instance query reads and closes its cursor before the provider is closed below.
        BaseTicket result = ticketAdapter.getTicketById(id);
        dbProvider.close();
        return result;
    }

    /**
     * @param id Ticket id
     * @return Ticket object with the given id
     */
    public BaseTicket getTicketById(String id) {
        Cursor c = mDatabase.query(TABLE_NAME, null, PRIMARY_KEY + " = ?", new String[]{id}, null, null, null);
        BaseTicket ticket = null;

        // If several rows match, the last one wins; no match leaves the result null.
        while (c.moveToNext()) {
            ticket = getObjectFromCursor(c);
        }

        c.close();

        return ticket;
    }

    /**
     * @return List of available tickets
     */
    public static List<BaseTicket> getAllTickets(Context c) {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(c);
        TicketPeer ticketAdapter = new TicketPeer(c, dbProvider);
        List<BaseTicket> result = ticketAdapter.getAllTickets();
        dbProvider.close();
        return result;
    }

    /**
     * @return List of available tickets
     */
    public List<BaseTicket> getAllTickets() {
        ArrayList<BaseTicket> tickets = new ArrayList<BaseTicket>();
        // No filter and no ordering are given, so the list follows the order the database returns.
        Cursor c = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
        getTicketListFromCursor(c, tickets);
        return tickets;
    }

    /**
     * Traverses given Cursor object and fills given ticket list, then closes the cursor
     */
    private void getTicketListFromCursor(Cursor c, List<BaseTicket> list) {
        // Takes ownership of the cursor and closes it after the last row, so callers must not use
        // it afterwards.
        while (c.moveToNext()) {
            list.add(getObjectFromCursor(c));
        }

        c.close();
    }

    /**
     * @return LinkedList of current ticket list
     */
    public LinkedList<BaseTicket> getCurrentTickets() {
        LinkedList<BaseTicket> tickets = new LinkedList<BaseTicket>();
        long currentTime = ServiceUtils.getCurrentTimestamp(mContext);
        long delay = ServiceUtils.getCurrentTicketDelayDuration(mContext);
        // Adds a computed column ewd (validity end plus delay) so the selection can test it by
        // alias. For example, validity_end 1000, delay 300 and now 1200 give ewd 1300 > 1200, so
        // the ticket still counts as current.
        String[] columns = {"*", Columns.VALIDITY_END.key + " + " + delay + " AS ewd"};
        // Both bounds are strict, so a ticket whose validity_begin or ewd equals the current time
        // is not in this list.
        String selection = Columns.VALIDITY_BEGIN.key + " < " + currentTime + " AND ewd > " + currentTime;
        // Descending, so the ticket that began most recently comes first.
        String orderBy = Columns.VALIDITY_BEGIN.key + " DESC, " + Columns.PURCHASE_DATETIME + " DESC";

        Cursor c = mDatabase.query(TABLE_NAME, columns, selection, null, null, null, orderBy);

        getTicketListFromCursor(c, tickets);

        return tickets;
    }

    /**
     * @return LinkedList of expired tickets
     */
    public LinkedList<BaseTicket> getExpiredTickets() {
        LinkedList<BaseTicket> tickets = new LinkedList<BaseTicket>();
        long currentTime = ServiceUtils.getCurrentTimestamp(mContext);
        long delay = ServiceUtils.getCurrentTicketDelayDuration(mContext);

        String[] columns = {"*", Columns.VALIDITY_END.key + " + " + delay + " AS ewd"};
        // Expired means ewd is strictly below now; with the numbers above, now 1400 is past ewd
        // 1300. No validity_begin check is made here.
        String selection = "ewd" + " < " + currentTime;
        String orderBy = Columns.VALIDITY_BEGIN.key + " DESC, " + Columns.PURCHASE_DATETIME + " DESC";

        Cursor c = mDatabase.query(TABLE_NAME, columns, selection, null, null, null, orderBy);

        getTicketListFromCursor(c, tickets);

        return tickets;
    }

    /**
     * @return LinkedList of future tickets
     */
    public LinkedList<BaseTicket> getFutureTickets() {
        LinkedList<BaseTicket> tickets = new LinkedList<BaseTicket>();
        long currentTime = ServiceUtils.getCurrentTimestamp(mContext);
        // Uses validity_begin alone, without the delay or the ewd column.
        String selection = Columns.VALIDITY_BEGIN.key + " > " + currentTime;
        // Ascending, so the next ticket to begin comes first.
        String orderBy = Columns.VALIDITY_BEGIN.key + " ASC, " + Columns.PURCHASE_DATETIME + " ASC";

        Cursor c = mDatabase.query(TABLE_NAME, null, selection, null, null, null, orderBy);

        getTicketListFromCursor(c, tickets);

        return tickets;
    }

    /**
     * Ticket table Column definitions
     */
    public enum Columns {
        TITLE("title"),
        DESCRIPTION("description"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        LOADING("loading"),
        VALIDITY_BEGIN("validity_begin"),
        VALIDITY_END("validity_end"),
        VALID_DATETIME_STRING("valid_datetime_string"),
        HAS_TEMPLATE("has_template"),
        PURCHASE_DATETIME("purchase_datetime"),
        DISTRIBUTION_METHOD("distribution_method");

        /**
         * Column name in the ticket table, used in ContentValues, cursor lookups and SQL strings.
         */
        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
