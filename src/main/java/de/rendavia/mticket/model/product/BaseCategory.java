package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.BaseModel;

/**
 * A group of the product list. Field names match the JSON keys.
 */
public class BaseCategory extends BaseModel {

    /**
     * Stays -1 until a category id is set.
     */
    private int category_id = -1;
    private String category_name;
    private int category_sort;

    public int getCategoryId() {
        return category_id;
    }

    public void setCategoryId(int categoryId) {
        this.category_id = categoryId;
    }

    public String getCategoryName() {
        return category_name;
    }

    public void setCategoryName(String categoryName) {
        this.category_name = categoryName;
    }

    public int getCategorySort() {
        return category_sort;
    }

    public void setCategorySort(int categorySort) {
        this.category_sort = categorySort;
    }
}
