/*
 * Creates, upgrades and downgrades the app's local SQLite schema through one SQLiteOpenHelper
 * instance that all callers share through getInstance. The schema holds semesters, holidays,
 * categories, products, favorites, category-product links, layout blocks and fields, tickets and
 * ticket templates. Triggers keep the links between these tables consistent: insert triggers abort
 * when the referenced row is missing, and delete triggers cascade from product, layout block and
 * ticket. The framework calls onCreate, onUpgrade or onDowngrade when a connection is first
 * opened, based on the stored version. onUpgrade picks its steps by the old version alone, while
 * onDowngrade drops every table and rebuilds the schema. close does nothing, so the shared
 * connection stays open.
 */
package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.peer.manifest.HolidayPeer;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.peer.product.CategoryPeer;
import de.rendavia.mticket.peer.product.CategoryProductRelationPeer;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.LayoutBlockPeer;
import de.rendavia.mticket.peer.product.LayoutFieldPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketTemplatePeer;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider class for SQLite Database. Creates needed SQL objects.
 * Singleton; the database is never closed.
 */
public class DatabaseProvider extends SQLiteOpenHelper {

    /**
     * Log tag
     */
    public static final String TAG = DatabaseProvider.class.getSimpleName();

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Database file name
     */
    private static final String DATABASE_NAME = "mTicket.db";

    /**
     * Instance of this class
     */
    private static DatabaseProvider mInstance = null;
    /**
     * Context from the first getInstance call. In the shown code it is only read by
     * upgradeTableProductRemoveZoneFieldsAddAnoymous, which passes it to Preferences.
     */
    private static Context mContext = null;

    /**
     * Default constructor. Calls the super constructor with default cursor factory.
     *
     * @param context calling context
     */
    private DatabaseProvider(final Context context) {
        // A null cursor factory gives SQLite's default cursors. The framework compares
        // DATABASE_VERSION with the stored version to decide whether onCreate, onUpgrade or
        // onDowngrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Method to access this singleton class. Creates new instance of it, if it doesn't exist.
     *
     * @param context calling context
     * @return the current instance of DatabaseProvider
     */
    public static synchronized DatabaseProvider getInstance(final Context context) {
        // Only the first call builds the helper; later calls return it and ignore their context
        // argument. Because the method is synchronized, two threads cannot both see null and build
        // two helpers.
        if (mInstance == null) {
            // Keeps the first caller's context, not the application context, for the preference
            // removal done during the product rebuild.
            mContext = context;
            // The helper itself is built on the application context.
            mInstance = new DatabaseProvider(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Default method on database creation.
     *
     * @param db - database object
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs when the stored version is 0, and again from onDowngrade after every table has been
        // dropped. Each create method also adds its table's triggers. Some trigger bodies name
        // tables created later in this sequence; for example, category's delete check reads
        // category_product_relation.
        createTableSemester(db);
        createTableHoliday(db);
        createTableCategory(db);
        createTableProduct(db);
        createTableFavorite(db);
        // Links are created after both product and category exist, and their insert triggers look
        // up rows in both tables.
        createTableCategoryProductRelation(db);
        createTableLayoutblock(db);
        createTableLayoutfield(db);
        // ticket comes before ticket_template, whose triggers read and update ticket rows.
        createTableTicket(db);
        createTableTicketTemplate(db);
    }

    /**
     * Synchronized access to SQLiteOpenHelper's getReadableDatabase()
     *
     * @return database object
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Directly Calls SQLiteOpenHelper's method
        return super.getReadableDatabase();
    }

    /**
     * Synchronized access to SQLiteOpenHelper's getWritableDatabase()
     *
     * @return database object
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Directly Calls SQLiteOpenHelper's method
        return super.getWritableDatabase();
    }

    /**
     * Disabled (should never close db)
     */
    @Override
    public synchronized void close() {
    }

    /**
     * On upgrade method: runs the upgrade steps for the old version, or downgrades if the old version is newer.
     *
     * @param db         Database object
     * @param oldVersion old version of this database
     * @param newVersion newer version of this database
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Logs both versions before any step runs, which helps trace a failed upgrade.
        LogCat.v(TAG, "onUpgrade old " + oldVersion + " new " + newVersion);
        // The framework normally routes a newer-to-older change to onDowngrade itself. This branch
        // sends the same case there if onUpgrade is ever called with the higher old version.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
        } else {
            // Each case runs the whole path from its old version up to version 5 in one pass, with
            // no fall-through between cases. Example: a version 3 database runs the six steps of
            // case 3, then SQLiteOpenHelper stores version 5. If a step throws, the transaction
            // SQLiteOpenHelper wraps around onUpgrade rolls back and the stored version stays old.
            switch (oldVersion) {
                case 1:
                    // Adds the datetime string column first, because the ticket copy step selects
                    // that column from the renamed old ticket table.
                    upgradeTableTicketWithValidDatetimeString(db);
                    upgradeTableProductAddColumsVUnameAndVUrole(db);
                    upgradeTableTicketChangeTicketPrimaryKeyToString(db);
                    // Runs after the ticket rebuild, so the copied templates find their tickets
                    // and the insert trigger sets has_template on them again.
                    upgradeTableTicketTemplateChangeTicketPrimaryKeyToString(db);
                    upgradeTableFavoriteAddColumnSummary(db);
                    upgradeTableLayoutFieldWithDescriptionAndRequestBlock(db);
                    upgradeTableProductRemoveZoneFieldsAddAnoymous(db);
                    break;
                // Version 2 runs the same seven steps, in the same order, as version 1.
                case 2:
                    upgradeTableTicketWithValidDatetimeString(db);
                    upgradeTableProductAddColumsVUnameAndVUrole(db);
                    upgradeTableTicketChangeTicketPrimaryKeyToString(db);
                    upgradeTableTicketTemplateChangeTicketPrimaryKeyToString(db);
                    upgradeTableFavoriteAddColumnSummary(db);
                    upgradeTableLayoutFieldWithDescriptionAndRequestBlock(db);
                    upgradeTableProductRemoveZoneFieldsAddAnoymous(db);
                    break;
                // Version 3 skips the datetime string step; the other six steps run in the same
                // order as for versions 1 and 2.
                case 3:
                    upgradeTableProductAddColumsVUnameAndVUrole(db);
                    upgradeTableTicketChangeTicketPrimaryKeyToString(db);
                    upgradeTableTicketTemplateChangeTicketPrimaryKeyToString(db);
                    upgradeTableFavoriteAddColumnSummary(db);
                    upgradeTableLayoutFieldWithDescriptionAndRequestBlock(db);
                    upgradeTableProductRemoveZoneFieldsAddAnoymous(db);
                    break;
                case 4:
                    // Version 4 runs only the favorite column, the layout field columns and the
                    // product rebuild. The ticket tables are left as they are.
                    upgradeTableFavoriteAddColumnSummary(db);
                    upgradeTableLayoutFieldWithDescriptionAndRequestBlock(db);
                    // deletes the zone fields and adds anonymous to the product table
                    upgradeTableProductRemoveZoneFieldsAddAnoymous(db);
                    break;
                // Any other old version, including 5 itself, changes nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Called by the framework when the stored version is higher than DATABASE_VERSION, and by
     * onUpgrade in the same case. Every table is dropped, which also removes its triggers, and the
     * empty schema is rebuilt, so all stored rows are lost.
     */
    @Override
    @SuppressLint("Override")
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LogCat.v(TAG, "onDowngrade old " + oldVersion + " new " + newVersion);

        // Drop all tables and recreate them (like onCreate)
        ArrayList<String> tableList = new ArrayList<>();
        // The list names the same ten tables onCreate creates, so none of them survives to clash
        // with a CREATE TABLE or CREATE TRIGGER in onCreate.
        tableList.add("semester");
        tableList.add("holidays");
        tableList.add("category");
        tableList.add("category_product_relation");
        tableList.add("product");
        tableList.add("layout_block");
        tableList.add("layout_field");
        tableList.add("favorite");
        tableList.add("ticket");
        tableList.add("ticket_template");
        // Each table in the list is dropped before anything is recreated.
        dropTables(db, tableList);

        // Rebuilds every table and trigger exactly as on a fresh install.
        onCreate(db);
    }

    /**
     * Drop all tables in list.
     *
     * @param db     Database object
     * @param tables list of tables to be dropped
     */
    private void dropTables(final SQLiteDatabase db, final List<String> tables) {
        // Drops the tables one statement at a time, in list order. An empty list drops nothing.
        for (String table : tables) {
            // IF EXISTS lets a name that is absent from the current schema pass without error.
            // Names are concatenated into the SQL as they are, so the list must hold plain table
            // names.
            String drop = "DROP TABLE IF EXISTS " + table;
            LogCat.v(TAG, "dropTables(): " + drop);
            db.execSQL(drop);
        }
    }

    /**
     * SQL: Create semester table
     *
     * @param db - database object
     */
    private void createTableSemester(final SQLiteDatabase db) {
        // Column definitions use the peers' column keys, so the schema matches the names the peer
        // classes read and write. The last fragment closes the statement with ");".
        final String A = SemesterPeer.Columns.SEMESTER_TYPE.key + " INTEGER, ";
        final String B = SemesterPeer.Columns.NAME.key + " VARCHAR(255), ";
        final String C = SemesterPeer.Columns.BEGIN.key + " INTEGER, ";
        final String D = SemesterPeer.Columns.END.key + " INTEGER);";

        // An INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert without an id gets the next
        // free integer. The other tables' *_id columns behave the same way.
        final String create_table_semester = "CREATE TABLE semester( "
                + "semester_id INTEGER PRIMARY KEY, "
                + A + B + C + D;
        db.execSQL(create_table_semester);

    }

    /**
     * SQL: Create holiday table
     *
     * @param db - database object
     */
    private void createTableHoliday(final SQLiteDatabase db) {
        // The single TEXT column also carries the closing ");".
        final String A = HolidayPeer.Columns.HOLIDAYS.key + " TEXT);";

        final String create_table_holiday = "CREATE TABLE holidays( "
                + "holidays_id INTEGER PRIMARY KEY, "
                + A;
        db.execSQL(create_table_holiday);

    }

    /**
     * SQL: Create table category
     *
     * @param db - database object
     */
    private void createTableCategory(final SQLiteDatabase db) {
        final String A = CategoryPeer.Columns.CATEGORY_NAME.key + " VARCHAR(255), ";
        // The sort column is INTEGER, so ordering by it is numeric: 10 sorts after 9.
        final String B = CategoryPeer.Columns.CATEGORY_SORT.key + " INTEGER);";

        final String create_table_category = "CREATE TABLE category( "
                + "category_id INTEGER PRIMARY KEY, "
                + A + B;
        // The category table has no insert check of its own; only its delete is guarded by the
        // trigger below.
        db.execSQL(create_table_category);

        /* Create trigger and reference category_product_relation on deletion of category */
        final String fk_category_product_relation =
                "CREATE TRIGGER fk_check_category_product_relation "
                        + "BEFORE DELETE ON category FOR EACH ROW "
                        + "BEGIN SELECT RAISE(ABORT, 'Foreign Key Violation') "
                        + "WHERE ("
                        + "SELECT " + CategoryProductRelationPeer.Columns.CATEGORY.key + " "
                        + "FROM category_product_relation "
                        + "WHERE "
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + " = OLD."
                        + "category_id)"
                        + " IS NOT NULL; "
                        + "END;";
        // Before a category row is deleted, the subquery looks for any category_product_relation
        // row still naming it, and RAISE(ABORT) cancels the delete if one exists. Example: with a
        // link (product 1, category 7), deleting category 7 aborts; once that link is removed, the
        // delete succeeds.
        db.execSQL(fk_category_product_relation);
    }

    /**
     * SQL: Create table product
     *
     * @param db SQLite object
     */
    private void createTableProduct(final SQLiteDatabase db) {
        // VARCHAR(255) gives TEXT affinity in SQLite, and the length of 255 is not enforced.
        final String A = ProductPeer.Columns.TICKET_NAME.key + " VARCHAR(255), ";
        final String B = ProductPeer.Columns.TICKET_MATCHING_NAME.key + " VARCHAR(255), ";
        final String C = ProductPeer.Columns.TICKET_DESCRIPTION.key + " TEXT, ";
        final String D = ProductPeer.Columns.TICKET_DESCRIPTION_DETAILED.key + " TEXT, ";
        final String E = ProductPeer.Columns.VU_NAME.key + " TEXT, ";
        final String F = ProductPeer.Columns.VU_ROLE.key + " TEXT, ";
        final String G = ProductPeer.Columns.SORT_ORDER.key + " INTEGER, ";
        final String H = ProductPeer.Columns.VISIBLE.key + " INTEGER, ";
        final String I = ProductPeer.Columns.SALE_DATE_FROM.key + " INTEGER, ";
        final String J = ProductPeer.Columns.SALE_DATE_TO.key + " INTEGER, ";
        // ANONYMOUS is the last column and closes the statement. This matches the column set that
        // the product rebuild during upgrade recreates.
        final String K = ProductPeer.Columns.ANONYMOUS.key + " INTEGER" + ");";

        final String create_table_product = "CREATE TABLE product( "
                + "product_id INTEGER PRIMARY KEY, "
                + A + B + C + D + E + F + G + H + I + J + K;
        // The three triggers below cascade a product delete into the tables that refer to it.
        db.execSQL(create_table_product);

        /* Create trigger and delete category_product_relation table rows on deletion of product */
        final String fk_delete_category_product_relation =
                "CREATE TRIGGER fk_delete_category_product_relation_by_product_id "
                        + "BEFORE DELETE ON product FOR EACH ROW "
                        + "BEGIN DELETE "
                        + "FROM category_product_relation "
                        + "WHERE "
                        + CategoryProductRelationPeer.Columns.PRODUCT.key + " = OLD."
                        + "product_id; "
                        + "END;";
        // This trigger is BEFORE DELETE, so a product's category links are removed before the
        // product row. Each removed link can fire fk_delete_category, which deletes a category
        // left without links.
        db.execSQL(fk_delete_category_product_relation);

        /* Create trigger and delete layout_block table rows on deletion of product */
        final String fk_delete_layout_block =
                "CREATE TRIGGER fk_delete_layout_block_by_product_id "
                        + "AFTER DELETE " + "ON product FOR EACH ROW "
                        + "BEGIN DELETE "
                        + "FROM layout_block "
                        + "WHERE "
                        + LayoutBlockPeer.Columns.PRODUCT.key + " = OLD."
                        + "product_id; "
                        + "END;";
        // This trigger must be AFTER DELETE: layout_block's fk_check_product aborts a block delete
        // while its product still exists, so blocks can only be removed once the product row is
        // gone. Each deleted block then removes its layout_field rows.
        db.execSQL(fk_delete_layout_block);

        /* Create trigger and delete favorite table rows on deletion of product */
        final String fk_delete_favorite =
                "CREATE TRIGGER fk_delete_favorite_by_product_id "
                        + "AFTER DELETE ON product FOR EACH ROW "
                        + "BEGIN DELETE "
                        + "FROM favorite "
                        + "WHERE "
                        + FavoritePeer.Columns.FAVORITE_PRODUCT_ID.key + " = OLD."
                        + "product_id; "
                        + "END;";
        // Favorites that point at the deleted product are removed after it. The favorite table has
        // no delete guard that would block this.
        db.execSQL(fk_delete_favorite);
    }

    /**
     * Adds four tarif zone columns to product. SQLite's ALTER TABLE ADD COLUMN takes one column
     * per statement, so each column gets its own execSQL.
     */
    private void upgradeTableProductWithAdditionalZoneFields(final SQLiteDatabase db) {
        // Shared prefix; each statement copies it into a fresh builder before appending its
        // column.
        final StringBuilder alterSql = new StringBuilder();
        alterSql.append("ALTER TABLE ");
        alterSql.append("product ");
        alterSql.append("ADD COLUMN ");

        StringBuilder sql;

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.TARIF_ZONES_LABEL.key).append(" VARCHAR(255);");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.TARIF_ZONE_CONTENT_TYPE.key).append(" VARCHAR(255);");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.TARIF_ZONE_MIN_LENGTH.key).append(" INTEGER;");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.TARIF_ZONE_MAX_LENGTH.key).append(" INTEGER;");
        db.execSQL(sql.toString());
    }

    /**
     * Adds the VU name and role columns. SQLite rejects ADD COLUMN for a name the table already
     * has, so this can only succeed on a product table created without them.
     */
    private void upgradeTableProductAddColumsVUnameAndVUrole(final SQLiteDatabase db) {
        LogCat.v(TAG, "upgradeTableProductAddColumsVUnameAndVUrole started");

        final StringBuilder alterSql = new StringBuilder();
        alterSql.append("ALTER TABLE ");
        alterSql.append("product");
        alterSql.append(" ADD COLUMN ");

        StringBuilder sql;

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.VU_NAME.key).append(" TEXT;");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append(alterSql);
        sql.append(ProductPeer.Columns.VU_ROLE.key).append(" TEXT;");
        db.execSQL(sql.toString());
    }

    /**
     * Rebuilds product through createTableProduct rather than altering it, which resets the table
     * to the current column set from DATABASE_VERSION 5 and leaves it empty.
     */
    private void upgradeTableProductRemoveZoneFieldsAddAnoymous(final SQLiteDatabase db) {
        // Deleting every row first runs the product delete triggers. These clear category links,
        // categories left without links, layout blocks together with their fields, and favorites
        // for those products.
        String removeSql = "DELETE FROM product";
        db.execSQL(removeSql);
        // Dropping the table also drops its triggers, so createTableProduct can create them again
        // under the same names without a clash.
        String dropSql = "DROP TABLE IF EXISTS product";
        db.execSQL(dropSql);
        // recreate Product Table without zone fields
        createTableProduct(db);
        // Uses the context kept by getInstance to clear the stored last product sync value along
        // with the emptied product table.
        Preferences.removeValue(mContext, Preferences.PrefLabel.LAST_PRODUCT_SYNC);
    }

    /**
     * SQL: Upgrade table favorite Add Colum Summary
     *
     * @param db - database object
     */
    private void upgradeTableFavoriteAddColumnSummary(final SQLiteDatabase db) {
        LogCat.v(TAG, "upgradeTableFavoriteAddColumnSummary started");

        final StringBuilder upgrade_table_favorite_add_column_summary = new StringBuilder();
        upgrade_table_favorite_add_column_summary.append("ALTER TABLE ");
        upgrade_table_favorite_add_column_summary.append("favorite");
        upgrade_table_favorite_add_column_summary.append(" ADD COLUMN ");
        // The added column is nullable TEXT, so existing favorites get NULL summaries until they
        // are written again.
        upgrade_table_favorite_add_column_summary.append(FavoritePeer.Columns.FAVORITE_FIELD_SUMMARY.key);
        upgrade_table_favorite_add_column_summary.append(" TEXT;");

        LogCat.v(TAG, "executing: " + upgrade_table_favorite_add_column_summary.toString());
        db.execSQL(upgrade_table_favorite_add_column_summary.toString());
    }

    /**
     * SQL: Create table favorite
     *
     * @param db - database object
     */
    private void createTableFavorite(final SQLiteDatabase db) {
        final String A = FavoritePeer.Columns.FAVORITE_NAME.key + " TEXT, ";
        // NOT NULL is needed because a NULL product id would also fail the insert trigger's
        // lookup.
        final String B = FavoritePeer.Columns.FAVORITE_PRODUCT_ID.key + " INTEGER NOT NULL, ";
        final String C = FavoritePeer.Columns.FAVORITE_FIELD_VALUES.key + " TEXT, ";
        final String D = FavoritePeer.Columns.FAVORITE_FIELD_SUMMARY.key + " TEXT, ";
        final String E = " FOREIGN KEY(" + FavoritePeer.Columns.FAVORITE_PRODUCT_ID.key + ")";

        final String create_table_favorite = "CREATE TABLE favorite( "
                + "favorite_id INTEGER PRIMARY KEY, "
                + A + B + C + D + E + " REFERENCES "
                + "product(product_id)" + ");";
        db.execSQL(create_table_favorite);

        /* Create trigger and check product foreign key on insertion of favorite */
        final String fk_insert_favorite =
                "CREATE TRIGGER fk_insert_favorite_" + FavoritePeer.Columns.FAVORITE_PRODUCT_ID.key + " "
                        + "BEFORE INSERT ON favorite FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        + "WHEN ((SELECT product_id FROM "
                        + "product WHERE product_id"
                        + " = new." + FavoritePeer.Columns.FAVORITE_PRODUCT_ID.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Before each favorite insert, the subquery looks up the referenced product_id. A missing
        // product yields NULL, and RAISE(ABORT) rejects the row. The trigger name embeds the
        // column key, so renaming that key also renames the trigger.
        db.execSQL(fk_insert_favorite);

    }

    /**
     * SQL: Create table category_product_relation
     *
     * @param db - database object
     */
    private void createTableCategoryProductRelation(final SQLiteDatabase db) {
        // Both link columns are NOT NULL; each link row joins exactly one product to one category.
        final String A = CategoryProductRelationPeer.Columns.PRODUCT.key + " INTEGER NOT NULL, ";
        final String B = CategoryProductRelationPeer.Columns.CATEGORY.key + " INTEGER NOT NULL, ";
        final String C = " FOREIGN KEY(" + CategoryProductRelationPeer.Columns.PRODUCT.key + ")";
        final String D = " FOREIGN KEY(" + CategoryProductRelationPeer.Columns.CATEGORY.key + ")";

        final String create_table_category_product_relation =
                "CREATE TABLE category_product_relation( "
                        + "category_product_relation_id INTEGER PRIMARY KEY, "
                        + A + B + C + " REFERENCES "
                        + "product(product_id), "
                        + D + " REFERENCES "
                        + "category(category_id)"
                        + ");";
        // Declared foreign keys alone are not relied on; three triggers follow: two insert checks
        // and one cascading delete.
        db.execSQL(create_table_category_product_relation);

        /* Create trigger and check product foreign key on insertion of category_product_relation */
        final String fk_insert_category_product_relation =
                "CREATE TRIGGER fk_insert_category_product_relation_"
                        + CategoryProductRelationPeer.Columns.PRODUCT.key + " "
                        + "BEFORE INSERT ON category_product_relation"
                        + " FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        /* Check, if Product.PK is null */
                        + "WHEN ((SELECT product_id FROM "
                        + "product WHERE "
                        + "product_id = new."
                        + CategoryProductRelationPeer.Columns.PRODUCT.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Rejects a link whose product id has no product row, using the same CASE and RAISE
        // pattern as the favorite check.
        db.execSQL(fk_insert_category_product_relation);

        /* Create trigger and check category foreign key on insertion of category_product_relation */
        final String fk_insert_category_product_relation2 =
                "CREATE TRIGGER fk_insert_category_product_relation_"
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + " "
                        + "BEFORE INSERT ON category_product_relation"
                        + " FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        /* Check, if Category is null */
                        + "WHEN ((SELECT category_id FROM "
                        + "category WHERE "
                        + "category_id = new."
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Rejects a link whose category id has no category row. Both checks run before the insert,
        // so a rejected link is never stored.
        db.execSQL(fk_insert_category_product_relation2);

        /* Create trigger to delete a category once its last category_product_relation row is deleted */
        final String fk_delete_category =
                "CREATE TRIGGER fk_delete_category "
                        + "AFTER DELETE ON category_product_relation"
                        + " FOR EACH ROW "
                        + "WHEN ((SELECT " + CategoryProductRelationPeer.Columns.CATEGORY.key
                        + " FROM category_product_relation WHERE "
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + " = OLD."
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + ") IS NULL) "
                        + "BEGIN DELETE "
                        + "FROM category "
                        + "WHERE "
                        + "category_id = OLD."
                        + CategoryProductRelationPeer.Columns.CATEGORY.key + "; "
                        + "END;";
        // After a link row is deleted, the WHEN clause checks whether any link still names the
        // same category, and deletes the category only if none does. Example: category 7 linked to
        // products 1 and 2; removing (1,7) keeps it, removing (2,7) deletes it. By then no link is
        // left, so category's own delete check passes.
        db.execSQL(fk_delete_category);
    }

    /**
     * SQL: Create table layout_block
     *
     * @param db - database object
     */
    private void createTableLayoutblock(final SQLiteDatabase db) {
        final String A = LayoutBlockPeer.Columns.HEADLINE.key + " TEXT, ";
        final String B = LayoutBlockPeer.Columns.HINT_TEXT.key + " TEXT, ";
        // Every block belongs to exactly one product, and product deletes cascade to blocks
        // through the AFTER DELETE trigger.
        final String C = LayoutBlockPeer.Columns.PRODUCT.key + " INTEGER NOT NULL, ";
        final String D = " FOREIGN KEY(" + LayoutBlockPeer.Columns.PRODUCT.key + ")";

        final String create_table_layout_block = "CREATE TABLE layout_block( "
                + "layout_block_id INTEGER PRIMARY KEY, "
                + A + B + C + D + " REFERENCES "
                + "product(product_id)" + ");";
        db.execSQL(create_table_layout_block);

        /* Create trigger and check product foreign key on insertion of layout_block */
        final String fk_insert_layout_block =
                "CREATE TRIGGER fk_insert_layout_block_" + LayoutBlockPeer.Columns.PRODUCT.key + " "
                        + "BEFORE INSERT ON layout_block FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        + "WHEN ((SELECT product_id FROM "
                        + "product WHERE "
                        + "product_id = new."
                        + LayoutBlockPeer.Columns.PRODUCT.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Rejects a block whose product id has no product row.
        db.execSQL(fk_insert_layout_block);

        /* Create trigger and delete all corresponding layout_field table rows on deletion of layout_block */
        final String fk_delete_layout_field_by_layout_block_id =
                "CREATE TRIGGER fk_delete_layout_field_by_layout_block_id "
                        + "AFTER DELETE ON layout_block FOR EACH ROW "
                        + "BEGIN DELETE "
                        + "FROM layout_field "
                        + "WHERE "
                        + LayoutFieldPeer.Columns.LAYOUT_BLOCK.key + " = OLD."
                        + "layout_block_id; "
                        + "END;";
        // This trigger is AFTER DELETE because layout_field's fk_check_layout_block aborts a field
        // delete while its block still exists. Fields can only go once the block row is gone.
        db.execSQL(fk_delete_layout_field_by_layout_block_id);

        /* Create trigger to abort deletion of layout_block while its product still exists */
        final String fk_check_product_id =
                "CREATE TRIGGER fk_check_product "
                        + "BEFORE DELETE ON layout_block FOR EACH ROW "
                        + "BEGIN SELECT RAISE(ABORT, 'Foreign Key Violation') "
                        + "WHERE ("
                        + "SELECT product_id "
                        + "FROM product "
                        + "WHERE "
                        + "product_id = OLD."
                        + LayoutBlockPeer.Columns.PRODUCT.key + ")"
                        + " IS NOT NULL; "
                        + "END;";
        // Aborts deleting a block while its product row exists. A block can therefore be removed
        // once its product is gone, as in the product delete cascade, or when it points at no
        // existing product.
        db.execSQL(fk_check_product_id);

    }

    /**
     * SQL: Create table layout_field
     *
     * @param db - database object
     */
    private void createTableLayoutfield(final SQLiteDatabase db) {
        final String A = LayoutFieldPeer.Columns.TYPE.key + " TEXT, ";
        final String B = LayoutFieldPeer.Columns.LABEL.key + " TEXT, ";
        // DESCRIPTION and REQUEST_BLOCK are the same two columns that the layout field upgrade
        // adds to older tables.
        final String C = LayoutFieldPeer.Columns.DESCRIPTION.key + " TEXT, ";
        final String D = LayoutFieldPeer.Columns.NAME.key + " TEXT, ";
        final String E = LayoutFieldPeer.Columns.REQUEST_BLOCK.key + " TEXT, ";
        final String F = LayoutFieldPeer.Columns.CONTENT.key + " TEXT, ";
        final String G = LayoutFieldPeer.Columns.LAYOUT_BLOCK.key + " INTEGER NOT NULL, ";
        final String H = " FOREIGN KEY(" + LayoutFieldPeer.Columns.LAYOUT_BLOCK.key + ")";

        final String create_table_layout_field = "CREATE TABLE layout_field( "
                + "layout_field_id INTEGER PRIMARY KEY, "
                + A + B + C + D + E + F + G + H + " REFERENCES "
                + "layout_block(layout_block_id)" + ");";
        // Fields follow the same guard-and-cascade pattern as blocks, one level lower.
        db.execSQL(create_table_layout_field);

        /* Create trigger and check layout_block foreign key on insertion of layout_field */
        final String fk_insert_layout_field =
                "CREATE TRIGGER fk_insert_layout_field_" + LayoutFieldPeer.Columns.LAYOUT_BLOCK.key
                        + " BEFORE INSERT ON layout_field FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        + "WHEN ((SELECT layout_block_id FROM "
                        + "layout_block WHERE "
                        + "layout_block_id = new."
                        + LayoutFieldPeer.Columns.LAYOUT_BLOCK.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Rejects a field whose block id has no layout_block row.
        db.execSQL(fk_insert_layout_field);

        /* Create trigger to abort deletion of layout_field while its layout_block still exists */
        final String fk_check_layout_block_id =
                "CREATE TRIGGER fk_check_layout_block "
                        + "BEFORE DELETE ON layout_field FOR EACH ROW "
                        + "BEGIN SELECT RAISE(ABORT, 'Foreign Key Violation') "
                        + "WHERE ("
                        + "SELECT layout_block_id "
                        + "FROM layout_block "
                        + "WHERE "
                        + "layout_block_id = OLD."
                        + LayoutFieldPeer.Columns.LAYOUT_BLOCK.key + ")"
                        + " IS NOT NULL; "
                        + "END;";
        // Aborts deleting a field while its block exists. Fields are therefore removed through the
        // block delete cascade.
        db.execSQL(fk_check_layout_block_id);

    }

    /**
     * SQL: Upgrade table layout_field adding columns request_block & description
     *
     * @param db - database object
     */
    private void upgradeTableLayoutFieldWithDescriptionAndRequestBlock(final SQLiteDatabase db) {
        // Adds the two layout_field columns that createTableLayoutfield includes for new installs.
        LogCat.v(TAG, " upgradeTableLayoutFieldWithDescriptionAndRequestBlock started");

        final StringBuilder upgrade_table_layout_field_description = new StringBuilder();
        upgrade_table_layout_field_description.append("ALTER TABLE ");
        upgrade_table_layout_field_description.append("layout_field");
        upgrade_table_layout_field_description.append(" ADD COLUMN ");
        upgrade_table_layout_field_description.append(LayoutFieldPeer.Columns.DESCRIPTION.key);
        upgrade_table_layout_field_description.append(" TEXT;");
        // Each ALTER adds one nullable TEXT column, so existing fields get NULL there.
        db.execSQL(upgrade_table_layout_field_description.toString());

        final StringBuilder upgrade_table_layout_field_request_block = new StringBuilder();
        upgrade_table_layout_field_request_block.append("ALTER TABLE ");
        upgrade_table_layout_field_request_block.append("layout_field");
        upgrade_table_layout_field_request_block.append(" ADD COLUMN ");
        upgrade_table_layout_field_request_block.append(LayoutFieldPeer.Columns.REQUEST_BLOCK.key);
        upgrade_table_layout_field_request_block.append(" TEXT;");
        // This statement fails if REQUEST_BLOCK already exists, so the step suits only tables
        // without either column.
        db.execSQL(upgrade_table_layout_field_request_block.toString());
    }

    /**
     * SQL: Create table ticket
     *
     * @param db - database object
     */
    private void createTableTicket(final SQLiteDatabase db) {
        // The ticket's key is purchase_id, declared inline in the CREATE statement rather than
        // taken from the peer's columns.
        final String B = TicketPeer.Columns.TITLE.key + " TEXT, ";
        final String C = TicketPeer.Columns.DESCRIPTION.key + " TEXT, ";
        final String C2 = TicketPeer.Columns.VU_NAME.key + " TEXT, ";
        final String C3 = TicketPeer.Columns.VU_ROLE.key + " TEXT, ";

        final String D = TicketPeer.Columns.LOADING.key + " INTEGER, ";
        final String E = TicketPeer.Columns.VALIDITY_BEGIN.key + " INTEGER, ";
        final String F = TicketPeer.Columns.VALIDITY_END.key + " INTEGER, ";
        final String F2 = TicketPeer.Columns.VALID_DATETIME_STRING.key + " TEXT, ";
        final String G = TicketPeer.Columns.HAS_TEMPLATE.key + " INTEGER, ";
        final String H = TicketPeer.Columns.PURCHASE_DATETIME.key + " INTEGER,";
        // The distribution method column is last and closes the statement.
        final String I = TicketPeer.Columns.DISTRIBUTION_METHOD.key + " TEXT); ";

        // A TEXT PRIMARY KEY is not a rowid alias, so each insert must supply purchase_id. TEXT
        // affinity stores a number given here as text, for example 42 as '42'.
        final String create_table_ticket = "CREATE TABLE ticket( "
                + "purchase_id TEXT PRIMARY KEY, "
                + B + C + C2 + C3 + D + E + F + F2 + G + H + I;
        db.execSQL(create_table_ticket);

        /* Create trigger and delete corresponding ticket_template table row on deletion of ticket */
        final String fk_delete_ticket_template_by_purchase_id =
                "CREATE TRIGGER fk_delete_ticket_template_by_purchase_id "
                        + "AFTER DELETE ON ticket FOR EACH ROW "
                        + "BEGIN DELETE "
                        + "FROM ticket_template "
                        + "WHERE "
                        + TicketTemplatePeer.Columns.TICKET.key + " = OLD."
                        + "purchase_id; "
                        + "END;";
        // Deleting a ticket removes its templates afterwards. Their fk_update_delete_ticket
        // trigger then updates a ticket row that is already gone, which changes nothing.
        db.execSQL(fk_delete_ticket_template_by_purchase_id);
    }

    /**
     * SQL: Upgrades table Ticket with field DatetimeString
     *
     * @param db - database object
     */
    private void upgradeTableTicketWithValidDatetimeString(final SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append("ticket");
        sql.append(" ADD COLUMN ");
        sql.append(TicketPeer.Columns.VALID_DATETIME_STRING.key);
        sql.append(" TEXT;");
        // The column is nullable TEXT, so existing tickets get NULL until rewritten.
        db.execSQL(sql.toString());
    }

    /**
     * SQL: Change Primary key in table Ticket to String
     * copy table with backup, create new one and copy data from backup
     *
     * @param db - database object
     */
    private void upgradeTableTicketChangeTicketPrimaryKeyToString(final SQLiteDatabase db) {
        LogCat.v(TAG, "upgradeTableTicketChangeTicketPrimaryKeyToString started");

        // Trigger names are schema-wide and follow a renamed table. Without dropping this one,
        // createTableTicket's CREATE TRIGGER of the same name would fail.
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_ticket_template_by_purchase_id");

        /* Backup old Ticket Table for Copy */
        db.execSQL("ALTER TABLE ticket RENAME TO ticket_temp");

        /* Create new Ticket Table */
        createTableTicket(db);

        // Copies nine columns from the renamed table. VU_NAME, VU_ROLE and HAS_TEMPLATE are not
        // listed, so copied rows get NULL there. Every listed column must exist in ticket_temp,
        // which is why versions 1 and 2 add the datetime string column first.
        final StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append("ticket").append(" ( ");
        sql.append("purchase_id, ");
        sql.append(TicketPeer.Columns.TITLE.key).append(", ");
        sql.append(TicketPeer.Columns.DESCRIPTION.key).append(", ");
        sql.append(TicketPeer.Columns.LOADING.key).append(", ");
        sql.append(TicketPeer.Columns.VALIDITY_BEGIN.key).append(", ");
        sql.append(TicketPeer.Columns.VALIDITY_END.key).append(", ");
        sql.append(TicketPeer.Columns.VALID_DATETIME_STRING.key).append(", ");
        sql.append(TicketPeer.Columns.PURCHASE_DATETIME.key).append(", ");
        sql.append(TicketPeer.Columns.DISTRIBUTION_METHOD.key).append(") ");
        sql.append("SELECT ");
        sql.append("purchase_id, ");
        sql.append(TicketPeer.Columns.TITLE.key).append(", ");
        sql.append(TicketPeer.Columns.DESCRIPTION.key).append(", ");
        sql.append(TicketPeer.Columns.LOADING.key).append(", ");
        sql.append(TicketPeer.Columns.VALIDITY_BEGIN.key).append(", ");
        sql.append(TicketPeer.Columns.VALIDITY_END.key).append(", ");
        sql.append(TicketPeer.Columns.VALID_DATETIME_STRING.key).append(", ");
        sql.append(TicketPeer.Columns.PURCHASE_DATETIME.key).append(", ");
        sql.append(TicketPeer.Columns.DISTRIBUTION_METHOD.key).append(" ");
        sql.append("FROM ").append("ticket").append("_temp");

        LogCat.v(TAG, "Ticket SQL-Query copy: " + sql.toString());
        // Old purchase_id values land in the new TEXT key column and are stored as text.
        db.execSQL(sql.toString());

        /* Drop backup Ticket table */
        db.execSQL("DROP TABLE ticket_temp");

    }

    /**
     * SQL: Create table ticket_template
     *
     * @param db - database object
     */
    private void createTableTicketTemplate(final SQLiteDatabase db) {
        // The ticket reference is TEXT, matching ticket's purchase_id, so the equality tests in
        // the triggers compare text with text.
        final String A = TicketTemplatePeer.Columns.TICKET.key + " TEXT, ";
        final String B = TicketTemplatePeer.Columns.HEADER.key + " TEXT, ";
        final String C = TicketTemplatePeer.Columns.IMAGES.key + " TEXT, ";
        final String D = TicketTemplatePeer.Columns.STYLES.key + " TEXT, ";
        final String E = TicketTemplatePeer.Columns.PAGES.key + " TEXT, ";
        final String F = " FOREIGN KEY(" + TicketTemplatePeer.Columns.TICKET.key + ")";

        final String create_table_ticket_template = "CREATE TABLE "
                + "ticket_template( "
                + "ticket_template_id INTEGER PRIMARY KEY, "
                + A + B + C + D + E + F + " REFERENCES "
                + "ticket(purchase_id));";
        // Four triggers follow: an insert check, two that keep ticket's has_template in step, and
        // none for delete guards.
        db.execSQL(create_table_ticket_template);

        /* Create trigger and check ticket foreign key on insertion of ticket_template */
        final String fk_insert_ticket_ticket =
                "CREATE TRIGGER fk_insert_ticket_" + TicketTemplatePeer.Columns.TICKET.key + " "
                        + "BEFORE INSERT ON ticket_template FOR EACH ROW "
                        + "BEGIN SELECT CASE "
                        + "WHEN ((SELECT purchase_id FROM "
                        + "ticket WHERE "
                        + "purchase_id = new."
                        + TicketTemplatePeer.Columns.TICKET.key + ") IS NULL)"
                        + "THEN RAISE (ABORT, 'Foreign Key Violation') "
                        + "END; "
                        + "END;";
        // Rejects a template whose ticket value has no matching purchase_id in ticket.
        db.execSQL(fk_insert_ticket_ticket);

        /* Create trigger to update corresponding Ticket table row on deletion of ticket_template */
        final String fk_update_ticket_delete_ticket_template =
                "CREATE TRIGGER fk_update_delete_ticket "
                        + "AFTER DELETE ON ticket_template FOR EACH ROW "
                        + "BEGIN UPDATE ticket SET "
                        + TicketPeer.Columns.HAS_TEMPLATE.key + " = 0 WHERE "
                        + "purchase_id = old."
                        + TicketTemplatePeer.Columns.TICKET.key + "; "
                        + "END";
        // After a template is deleted, its ticket's has_template is set to 0. If the ticket row is
        // already gone, nothing is updated.
        db.execSQL(fk_update_ticket_delete_ticket_template);

        /* Create trigger to update corresponding Ticket table row on insertion of ticket_template */
        final String fk_update_ticket_insert_ticket_template =
                "CREATE TRIGGER fk_update_insert_ticket "
                        + "AFTER INSERT ON ticket_template FOR EACH ROW "
                        + "BEGIN UPDATE ticket SET "
                        + TicketPeer.Columns.HAS_TEMPLATE.key + " = 1 WHERE "
                        + "purchase_id = new."
                        + TicketTemplatePeer.Columns.TICKET.key + "; "
                        + "END";
        // After a template is inserted, its ticket's has_template is set to 1. For example,
        // copying a template for ticket '42' during the upgrade sets has_template of ticket '42'
        // to 1.
        db.execSQL(fk_update_ticket_insert_ticket_template);
    }

    /**
     * SQL: Change Primary key in table TicketTemplate to String
     * copy table's content with backup, create new one and copy data from backup
     *
     * @param db - database object
     */
    private void upgradeTableTicketTemplateChangeTicketPrimaryKeyToString(final SQLiteDatabase db) {
        // The three ticket_template triggers are dropped before the rename because
        // createTableTicketTemplate recreates them under the same names.
        LogCat.v(TAG, "upgradeTableTicketTamplateChangeTicketPrimaryKeyToString started");

        /* Drop triggers of TicketTemplate Table */
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_ticket_" + TicketTemplatePeer.Columns.TICKET.key);
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_delete_ticket");
        // Removing the insert trigger here leaves only the new table's trigger active during the
        // copy below.
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_insert_ticket");

        /* Rename old TicketTemplate table as backup */
        db.execSQL("ALTER TABLE ticket_template RENAME TO "
                + "ticket_template_temp");

        /* Create new TicketTemplate table */
        createTableTicketTemplate(db);

        /* Copy data from backup to new TicketTemplate table */
        final StringBuilder sql = new StringBuilder();
        // Copies all six columns, keeping the old ticket_template_id values. Each copied row
        // passes through the new insert triggers: a ticket value with no ticket row makes
        // RAISE(ABORT) fail the whole statement, and each matching ticket gets has_template set to
        // 1.
        sql.append("INSERT INTO ").append("ticket_template").append("( ");
        sql.append("ticket_template_id").append(", ");
        sql.append(TicketTemplatePeer.Columns.TICKET.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.HEADER.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.IMAGES.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.STYLES.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.PAGES.key).append(") ");
        sql.append("SELECT ");
        sql.append("ticket_template_id").append(", ");
        sql.append(TicketTemplatePeer.Columns.TICKET.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.HEADER.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.IMAGES.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.STYLES.key).append(", ");
        sql.append(TicketTemplatePeer.Columns.PAGES.key).append(" ");
        sql.append("FROM ").append("ticket_template").append("_temp");

        LogCat.v(TAG, "TicketTemplate SQL-Query copy: " + sql.toString());
        // Runs after the ticket rebuild in onUpgrade, so the templates copied here set
        // has_template on tickets that the ticket copy left NULL.
        db.execSQL(sql.toString());

        /* Drop backup TicketTemplate table */
        db.execSQL("DROP TABLE ticket_template_temp");

    }


}
