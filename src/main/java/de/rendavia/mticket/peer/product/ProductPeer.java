package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.BasePeer;
import de.rendavia.mticket.peer.DatePeer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Data access object for the {@link BaseProduct} model class.
 *
 */
public class ProductPeer extends BasePeer<BaseProduct> {

    public static final String TAG = ProductPeer.class.getSimpleName();

    /**
     * The name of corresponding SQL table.
     */
    public static final String TABLE_NAME = "product";
    /**
     * The name of corresponding model primary key database column.
     */
    public static final String PRIMARY_KEY = "product_id";

    /**
     * Constructs a product adapter over the product table.
     *
     * @param c            The to be used context.
     * @param dbProvider   The to be used {@link DatabaseProvider} instance.
     */
    public ProductPeer(Context c, DatabaseProvider dbProvider) {
        super(c, dbProvider);
    }

    /**
     * Represents a schema column on the corresponding SQL table.
     */
    public enum Columns {
        TICKET_NAME("ticket_name"),
        TICKET_MATCHING_NAME("ticket_matching_name"),
        TICKET_DESCRIPTION("ticket_description"),
        TICKET_DESCRIPTION_DETAILED("ticket_description_detailed"),

        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),

        SORT_ORDER("sort_order"),
        /**
         * Stored as 1 (visible) or 0 (hidden).
         */
        VISIBLE("visible"),

        NUMBER_OF_TARIF_ZONES("number_of_tarif_zones"),
        NUMBER_OF_REQUIRED_TARIF_ZONES("number_of_required_tarif_zones"),

        TARIF_ZONES_LABEL("tarif_zones_label"),
        TARIF_ZONE_CONTENT_TYPE("tarif_zones_content_type"),
        TARIF_ZONE_MIN_LENGTH("tarif_zones_min_length"),
        TARIF_ZONE_MAX_LENGTH("tarif_zones_max_length"),

        /**
         * Timestamp from which the product may be sold.
         */
        SALE_DATE_FROM("sale_date_from"),
        /**
         * Timestamp until which the product may be sold.
         */
        SALE_DATE_TO("sale_date_to"),
        /**
         * Stored as 1 (anonymous) or 0.
         */
        ANONYMOUS("anonymous");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    @Override
    protected String getPrimaryKeyName() {
        return ProductPeer.PRIMARY_KEY;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }


    @Override
    protected ContentValues getContentValuesFromObject(BaseProduct p) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.TICKET_NAME.key, p.getTicketName());
        contentVals.put(Columns.TICKET_MATCHING_NAME.key, p.getTicketMatchingName());
        contentVals.put(Columns.TICKET_DESCRIPTION.key, p.getTicketDescription());
        contentVals.put(Columns.TICKET_DESCRIPTION_DETAILED.key, p.getTicketDescriptionDetailed());

        contentVals.put(Columns.VU_NAME.key, p.getVUName());
        contentVals.put(Columns.VU_ROLE.key, p.getVURole());

        contentVals.put(Columns.SORT_ORDER.key, p.getSortOrder());
        contentVals.put(Columns.VISIBLE.key, p.isVisible() ? 1 : 0);

        contentVals.put(Columns.SALE_DATE_FROM.key, p.getSaleDateFrom());
        contentVals.put(Columns.SALE_DATE_TO.key, p.getSaleDateTo());

        contentVals.put(Columns.ANONYMOUS.key, p.isAnonymous() ? 1 : 0);

        // PRIMARY KEY
        if (p.getProductId() >= 0) {
            contentVals.put(ProductPeer.PRIMARY_KEY, p.getProductId());
        }

        return contentVals;
    }


    /**
     * Builds a product from its JSON form. Throws if the JSON has no product_id, because the id is
     * needed before anything else is read. The object returned is the one Gson builds, not the
     * placeholder passed to save().
     */
    @Override
    protected BaseProduct deserializeObject(JsonElement jsonElement) {
        int productId = jsonElement.getAsJsonObject().get(PRIMARY_KEY).getAsInt();

        // save product object first, before its sub objects are deserialized
        BaseProduct product = new BaseProduct();
        product.setProductId(productId);
        save(product);

        // Both peers are bound to this product's id, so categories and layout blocks met during
        // parsing are handled with this product as their owner.
        CategoryPeer catController = new CategoryPeer(mContext, mDatabaseProvider, productId);
        LayoutBlockPeer lbController = new LayoutBlockPeer(mContext, mDatabaseProvider, productId);
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(BaseCategory.class, catController);
        // Every Long field is parsed with this date pattern, so sale dates arrive as "yyyy-MM-dd
        // HH:mm:ss" strings in the JSON.
        gsonBuilder.registerTypeAdapter(Long.class, new DatePeer("yyyy-MM-dd HH:mm:ss"));
        gsonBuilder.registerTypeAdapter(BaseLayoutBlock.class, lbController);

        // Replaces the inherited gson field, so later uses of it keep these product-specific
        // adapters.
        gson = gsonBuilder.create();
        BaseProduct product1 = gson.fromJson(jsonElement, BaseProduct.class);

        return product1;
    }

    /**
     * Creates a product object from the current Cursor row.
     *
     * @param c The Cursor.
     * @return Returns the deserialized {@link BaseProduct} object.
     */
    @Override
    protected BaseProduct getObjectFromCursor(Cursor c) {
        // Builds a product from the current row, including its categories and layout blocks. Each
        // row therefore costs two further lookups.
        BaseProduct p = new BaseProduct();

        p.setProductId(c.getInt(c.getColumnIndex(getPrimaryKeyName())));

        p.setTicketName(c.getString(c.getColumnIndex(Columns.TICKET_NAME.key)));
        p.setTicketMatchingName(c.getString(c.getColumnIndex(Columns.TICKET_MATCHING_NAME.key)));
        p.setTicketDescription(c.getString(c.getColumnIndex(Columns.TICKET_DESCRIPTION.key)));
        p.setTicketDescriptionDetailed(c.getString(c.getColumnIndex(
                Columns.TICKET_DESCRIPTION_DETAILED.key)));

        p.setVUName(c.getString(c.getColumnIndex(Columns.VU_NAME.key)));
        p.setVURole(c.getString(c.getColumnIndex(Columns.VU_ROLE.key)));

        p.setSortOrder(c.getInt(c.getColumnIndex(Columns.SORT_ORDER.key)));
        // Any stored value other than 1 reads as hidden.
        p.setVisible(c.getInt(c.getColumnIndex(Columns.VISIBLE.key)) == 1);

        // A NULL sale date comes back from the cursor as 0.
        p.setSaleDateFrom(c.getLong(c.getColumnIndex(Columns.SALE_DATE_FROM.key)));
        p.setSaleDateTo(c.getLong(c.getColumnIndex(Columns.SALE_DATE_TO.key)));

        p.setAnonymous(c.getInt(c.getColumnIndex(Columns.ANONYMOUS.key)) == 1);

        // sub properties
        CategoryPeer catAdap = new CategoryPeer(mContext, mDatabaseProvider, p.getProductId());
        List<BaseCategory> cats = catAdap.getAllCategoriesForProduct();
        p.setCategoriesPath(cats);

        LayoutBlockPeer lbAdap = new LayoutBlockPeer(mContext, mDatabaseProvider, p.getProductId());
        List<BaseLayoutBlock> blocks = lbAdap.getAllLayoutBlocksByProductId();
        p.setLayoutBlocks(blocks);

        return p;
    }

    @Override
    public void delete(BaseProduct o) {
        super.delete(o);
    }

    /**
     * Deletes every product whose id is in the list. For ids [3, 7] the clause is "product_id =?
     * OR product_id =? " with arguments {"3", "7"}. An empty list gives an empty clause and no
     * arguments.
     */
    public void deleteProductsById(List<Integer> ids) {
        String[] whereArgs = new String[ids.size()];
        String where = "";
        for (int i = 0; i < ids.size(); i++) {
            whereArgs[i] = String.valueOf(ids.get(i));
            if (i == 0) {
                where += this.getPrimaryKeyName() + " =? ";
            } else {
                where += "OR " + this.getPrimaryKeyName() + " =? ";
            }
        }

        this.mDatabase.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Goes through the id list, so an empty table yields an empty id list.
     */
    public void deleteAllProducts() {
        List<Integer> ids = this.getAllProductIds();
        this.deleteProductsById(ids);
    }

    public List<BaseProduct> getAllProducts() {
        Cursor c = this.mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
        ArrayList<BaseProduct> products = new ArrayList<BaseProduct>();
        while (c.moveToNext()) {
            products.add(this.getObjectFromCursor(c));
        }
        c.close();
        return products;
    }

    /**
     * Get all Ticket product ids.
     * @return Returns the ids of all stored products.
     */
    public List<Integer> getAllProductIds() {
        Cursor c = this.mDatabase.query(TABLE_NAME, new String[] {PRIMARY_KEY}, null, null, null,
                null, null);

        ArrayList<Integer> ids = new ArrayList<Integer>();
        while (c.moveToNext()) {
            int id =c.getInt(c.getColumnIndex(this.getPrimaryKeyName()));
            ids.add(id);
        }

        c.close();
        return ids;
    }

    /**
     * Gets all visible products currently on sale from the database where the productId
     * matches one of the given ones, ordered by sort order.
     *
     * @param ids The list of ids to retrieve.
     * @return Returns the filtered list.
     */
    public LinkedList<BaseProduct> getPurchasableSortedProducts(List<Integer> ids) {
        LinkedList<BaseProduct> result = new LinkedList<BaseProduct>();
        // A null or empty list yields an empty result without touching the database.
        if (ids == null || ids.isEmpty()) { return result; }

        String[] whereArgs = new String[ids.size() + 1];
        long time = ServiceUtils.getCurrentTimestamp(this.mContext);
        String where = "";
        // Each id adds one bracketed group: matching id, visible, and the current time inside the
        // sale window, where a NULL bound leaves that side open. For ids [3, 7] at time T the
        // clause is "(product_id = 3 AND visible = 1 AND …from <= T… AND …to >= T…) OR (product_id
        // = 7 AND …)". Ids and time are written into the SQL text, and no arguments are bound.
        for (int i = 0; i < ids.size(); i++) {
            whereArgs[i] = String.valueOf(ids.get(i));
            if (i == 0) {
                where += "(" + this.getPrimaryKeyName() + " = " + whereArgs[i];
            } else {
                where += " OR (" + this.getPrimaryKeyName() + " = " + whereArgs[i];
            }
            where += " AND " + Columns.VISIBLE.key + " = 1 AND ";
            where += "((" + Columns.SALE_DATE_FROM.key + " IS NOT NULL AND "
                    + Columns.SALE_DATE_FROM.key  + " <= " + time +  ") OR " ;
            where += " (" + Columns.SALE_DATE_FROM.key + " IS NULL)) AND ";
            where += "((" + Columns.SALE_DATE_TO.key + " IS NOT NULL AND "
                    + Columns.SALE_DATE_TO.key + " >= " + time + ") OR ";
            where += " (" + Columns.SALE_DATE_TO.key + " IS NULL)))";
        }
        // Rows come back in ascending sort_order.
        Cursor c = this.mDatabase.query(TABLE_NAME, null, where, null, null, null,
                Columns.SORT_ORDER.key);

        while (c.moveToNext()) {
            result.add(this.getObjectFromCursor(c));
        }

        c.close();
        return result;
    }

    /**
     * Gets a product from the database by using its id.
     *
     * @param id The product id to look for.
     * @return The retrieved {@link BaseProduct} object, null if none was found.
     */
    public BaseProduct getProductById(long id) {
        Cursor c = this.mDatabase.query(TABLE_NAME,
                null, PRIMARY_KEY + " = ?", new String[]{String.valueOf(id)}, null, null, null);

        BaseProduct p = null;
        // If several rows match, the last one read is returned.
        while (c.moveToNext()) {
            p = this.getObjectFromCursor(c);
        }
        c.close();

        return p;
    }


    /**
     * A static variant of {@link #getProductById(long)} that obtains a
     * {@link DatabaseProvider} and closes it again after the lookup.
     *
     * @param c  The context.
     * @param id The product to query.
     * @return Returns the retrieved {@link BaseProduct}.
     */
    public static BaseProduct getProductById(Context c, long id) {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(c);
        ProductPeer adap = new ProductPeer(c, dbProvider);

        BaseProduct p = adap.getProductById(id);

        dbProvider.close();
        return p;
    }

    /**
     * Gets a product from the database by using its name.
     *
     * @param matchingName The name to look for.
     * @return List of product object or an empty List if none was found.
     */
    public LinkedList<BaseProduct> getProductByName(String matchingName) {
        Cursor c = this.mDatabase.query(TABLE_NAME,
                null, Columns.TICKET_MATCHING_NAME.key + " = ?",
                new String[]{matchingName}, null, null, null);

        LinkedList<BaseProduct> products = new LinkedList<BaseProduct>();
        while (c.moveToNext()) {
            products.add(this.getObjectFromCursor(c));
        }
        c.close();

        return products;
    }

    /**
     * Gets a product from the database by using its name.
     *
     * @param matchingName The name to look for.
     * @param onlyVisible  Indicates whether only visible products should be
     *                     included in the result set ({@code true}), or also hidden
     *                     products ({@code false}).
     * @return Returns the ordered (sort order) list of found {@link BaseProduct} values,
     * or empty if there are no matching product in the database.
     */
    public LinkedList<BaseProduct> getProductByName(String matchingName, boolean onlyVisible) {
        LinkedList<BaseProduct> products = new LinkedList<BaseProduct>();
        if (matchingName == null) {
            return products;
        }

        // A single timestamp is used for both sale bounds, so both are checked against the same
        // moment.
        long time = ServiceUtils.getCurrentTimestamp(this.mContext);
        String selection = Columns.TICKET_MATCHING_NAME.key + " = ?";
        String[] selection_args = {matchingName};

        // The visibility filter binds "1" as a second argument. When onlyVisible is false, hidden
        // products are included but the sale-date window still applies.
        if (onlyVisible) {
            selection += " AND " + Columns.VISIBLE.key + " = ?";
            selection_args = new String[]{matchingName, "1"};
        }

        // A NULL sale_date_from means sold since any time, and a NULL sale_date_to means sold
        // until any time. The timestamp is written into the SQL text rather than bound.
        selection += " AND ((" + Columns.SALE_DATE_FROM.key + " IS NOT NULL AND " +
                Columns.SALE_DATE_FROM.key + " <= " + time + ") OR ";
        selection += " (" + Columns.SALE_DATE_FROM.key + " IS NULL))";

        selection += " AND ((" + Columns.SALE_DATE_TO.key + " IS NOT NULL AND " +
                Columns.SALE_DATE_TO.key + " >= " + time + ") OR ";
        selection += " (" + Columns.SALE_DATE_TO.key + " IS NULL))";

        LogCat.v(this.getClass().getName(), "selection: " + selection);
        LogCat.v(this.getClass().getName(), "selection_args: " + Arrays.toString(selection_args));

        Cursor c = this.mDatabase.query(TABLE_NAME, null, selection, selection_args, null, null,
                Columns.SORT_ORDER.key);

        while (c.moveToNext()) {
            BaseProduct prod = this.getObjectFromCursor(c);
            LogCat.v(this.getClass().getSimpleName(), "prod:" + prod.toString());
            products.add(prod);
        }
        c.close();

        return products;
    }
}
