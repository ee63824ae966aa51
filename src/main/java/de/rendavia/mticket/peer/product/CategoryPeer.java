/*
 * Maps category rows to BaseCategory objects and back, and, when built with a product id, also
 * links each saved category to that product through a CategoryProductRelationPeer. Reading a
 * product's categories takes two steps: getAllCategoriesForProduct collects the category ids from
 * the relation table, then loads the matching category rows. getSortedCategories ignores the
 * product and reads every category.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseCategoryProductRelation;
import de.rendavia.mticket.peer.BasePeer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CategoryPeer extends BasePeer<BaseCategory> {

    public static final String TABLE_NAME = "category";
    public static final String PRIMARY_KEY = "category_id";
    /**
     * Set only by the constructor that takes a product id. With the two-argument constructor it
     * stays null, so save skips the relation and getAllCategoriesForProduct has no source of ids.
     */
    protected CategoryProductRelationPeer mRelationController;
    /**
     * Product that saved categories are linked to and whose categories are looked up; it stays 0
     * with the two-argument constructor.
     */
    protected int mProductId;

    public enum Columns {
        CATEGORY_NAME("category_name"),
        CATEGORY_SORT("category_sort");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }


    public CategoryPeer(Context c, DatabaseProvider dbProvider) {
        super(c, dbProvider);
    }

    public CategoryPeer(Context c, DatabaseProvider dbProvider, int productId) {
        super(c, dbProvider);
        mProductId = productId;
        mRelationController = new CategoryProductRelationPeer(mContext, dbProvider);
    }

    @Override
    protected BaseCategory deserializeObject(JsonElement jsonElement) {
        return gson.fromJson(jsonElement, BaseCategory.class);
    }


    @Override
    public String save(BaseCategory c) {
        // The category row is written before its relation. A negative id is replaced in the
        // relation by the id returned here.
        String insertedId = super.save(c);
        // Instances from the two-argument constructor write only the category row.
        if (mRelationController == null) {
            return getLastInsertedId();
        }

        //insert a new relation of type category to product
        BaseCategoryProductRelation relation = new BaseCategoryProductRelation();
        // For example, category id -1 with insertedId "12" links category 12 to mProductId, while
        // id 4 links category 4 whatever insertedId holds.
        relation.setCategoryId(c.getCategoryId() >= 0 ? c.getCategoryId() : Integer.parseInt(insertedId));
        relation.setProductId(mProductId);
        mRelationController.save(relation);

        // The result is read after the relation save, not taken from insertedId.
        return getLastInsertedId();
    }


    @Override
    protected ContentValues getContentValuesFromObject(BaseCategory c) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.CATEGORY_NAME.key, c.getCategoryName());
        contentVals.put(Columns.CATEGORY_SORT.key, c.getCategorySort());

        // A negative id leaves the key out of the values, so the insert carries no explicit key.
        if (c.getCategoryId() >= 0) {
            contentVals.put(PRIMARY_KEY, c.getCategoryId());
        }

        return contentVals;
    }

    @Override
    protected BaseCategory getObjectFromCursor(Cursor c) {
        BaseCategory cat = new BaseCategory();
        cat.setCategoryId(c.getInt(c.getColumnIndex(getPrimaryKeyName())));
        cat.setCategoryName(c.getString(c.getColumnIndex(Columns.CATEGORY_NAME.key)));
        cat.setCategorySort(c.getInt(c.getColumnIndex(Columns.CATEGORY_SORT.key)));
        return cat;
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
     * Needs the product-id constructor, because the ids come from mRelationController for
     * mProductId.
     */
    public List<BaseCategory> getAllCategoriesForProduct() {
        List<Integer> relations = mRelationController.getAllCategoriesByProductId(mProductId);
        String[] whereArgs = new String[relations.size()];

        String where = "";
        // Builds one placeholder per id, joined by OR; ids 3 and 7 give "category_id =? OR
        // category_id =? " with arguments "3" and "7".
        for (int i = 0; i < relations.size(); i++) {
            whereArgs[i] = String.valueOf(relations.get(i));
            if (i == 0) {
                where += PRIMARY_KEY + " =? ";
            } else {
                where += "OR " + PRIMARY_KEY + " =? ";
            }
        }

        ArrayList<BaseCategory> cats = new ArrayList<>();
        // With no linked ids the query is skipped and an empty list is returned, rather than
        // querying with an empty selection.
        if (whereArgs.length > 0) {
            Cursor c = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, null);
            while (c.moveToNext()) {
                cats.add(getObjectFromCursor(c));
            }
            c.close();
        }

        return cats;
    }


    public LinkedList<BaseCategory> getSortedCategories() {


        // Orders all categories by category_sort in SQL's default ascending direction, and the
        // linked list keeps that order.
        Cursor c = mDatabase.query(TABLE_NAME, null, null, null, null, null, Columns.CATEGORY_SORT.key);

        LinkedList<BaseCategory> cats = new LinkedList<>();
        while (c.moveToNext()) {
            cats.add(getObjectFromCursor(c));
        }

        c.close();
        return cats;
    }


}
