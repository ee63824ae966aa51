/*
 * Stores category-to-product links as rows holding one category id and one product id. Lookups
 * work in either direction and return only the ids on the other side. getSortedRelations combines
 * this peer with CategoryPeer and ProductPeer: it walks the categories in sort order, collects
 * each category's product ids here and passes them to ProductPeer to load the products.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseCategoryProductRelation;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.BasePeer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CategoryProductRelationPeer extends BasePeer<BaseCategoryProductRelation> {

    public final static String TABLE_NAME = "category_product_relation";
    public static final String PRIMARY_KEY = "category_product_relation_id";

    public CategoryProductRelationPeer(Context c, DatabaseProvider dbProvider) {
        super(c, dbProvider);
    }

    @Override
    protected de.rendavia.mticket.model.product.BaseCategoryProductRelation deserializeObject(JsonElement jsonElement) {
        return null;
    }

    public enum Columns {
        CATEGORY("category"),
        PRODUCT("product");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }


    // CATEGORY(int), PRODUCT(int)
    @Override
    protected ContentValues getContentValuesFromObject(BaseCategoryProductRelation bcpr) {
        ContentValues contentVals = new ContentValues();

        contentVals.put(Columns.CATEGORY.key, bcpr.getCategoryId());
        contentVals.put(Columns.PRODUCT.key, bcpr.getProductId());
        // A negative relation id leaves the key out, so the insert carries no explicit key.
        if (bcpr.getCategoryProductRelationId() >= 0) {
            contentVals.put(PRIMARY_KEY, bcpr.getCategoryProductRelationId());
        }

        return contentVals;
    }

    @Override
    protected BaseCategoryProductRelation getObjectFromCursor(Cursor c) {
        BaseCategoryProductRelation bcpr = new BaseCategoryProductRelation();

        //PRIMARY KEY(int)
        bcpr.setCategoryProductRelationId(c.getInt(c.getColumnIndex(PRIMARY_KEY)));
        bcpr.setCategoryId(c.getInt(c.getColumnIndex(Columns.CATEGORY.key)));
        bcpr.setProductId(c.getInt(c.getColumnIndex(Columns.PRODUCT.key)));

        return bcpr;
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
     * Queries all products which are associated with the given category id
     * by comparing the category column.
     */
    public List<Integer> getAllProductsByCategoryId(int catId) {
        // Each matching row adds its product id. A product linked twice to the same category
        // appears twice, and no order is requested.
        Cursor c = mDatabase.query(TABLE_NAME, null, Columns.CATEGORY.key + "=?",
                new String[]{String.valueOf(catId)}, null, null, null);

        ArrayList<Integer> relations = new ArrayList<>();

        while (c.moveToNext()) {
            BaseCategoryProductRelation bcpr = getObjectFromCursor(c);
            relations.add(bcpr.getProductId());
        }
        c.close();

        return relations;
    }


    /**
     * Inverse of getAllProductsByCategoryId: matches rows on the product column and collects their
     * category ids, keeping duplicates, in no requested order. The list is empty when the product
     * has no links.
     */
    public List<Integer> getAllCategoriesByProductId(int prodId) {
        ArrayList<Integer> relations = new ArrayList<>();

        Cursor c = mDatabase.query(TABLE_NAME, null, Columns.PRODUCT.key + " = ?",
                new String[]{String.valueOf(prodId)}, null, null, null);

        while (c.moveToNext()) {
            BaseCategoryProductRelation bcpr = getObjectFromCursor(c);
            relations.add(bcpr.getCategoryId());
        }
        c.close();

        return relations;
    }


    /**
     * Returns a map of the sorted categories to their purchasable, sorted products.
     * Categories without such products are left out.
     * The insertion order keeps the category sorting.
     */
    public LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> getSortedRelations() {
        LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> relations = new LinkedHashMap<>();

        // Fresh peers on the same context and provider. The two-argument CategoryPeer has no
        // product or relation peer, and getSortedCategories needs neither.
        CategoryPeer catAdap = new CategoryPeer(mContext, mDatabaseProvider);
        ProductPeer prodAdap = new ProductPeer(mContext, mDatabaseProvider);

        LinkedList<BaseCategory> cats = catAdap.getSortedCategories();
        // Runs one relation query per category, plus whatever ProductPeer does with each id list.
        for (BaseCategory c : cats) {
            List<Integer> prodIds = getAllProductsByCategoryId(c.getCategoryId());
            // The id list may be empty for a category without links; the size check below then
            // decides whether the category is kept.
            LinkedList<BaseProduct> products = prodAdap.getPurchasableSortedProducts(prodIds);

            if (products.size() > 0) {
                relations.put(c, products);
            }
        }

        return relations;
    }

}
