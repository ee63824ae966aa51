package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.BaseModel;

/**
 * Links a product to one of its categories.
 */
public class BaseCategoryProductRelation extends BaseModel {

    /**
     * Stays -1 until the relation has an id, so that saving leaves the key to the database.
     */
    private int category_product_relation_id = -1;
    private Integer category;
    private Integer product;

    public int getCategoryProductRelationId() {
        return category_product_relation_id;
    }

    public void setCategoryProductRelationId(int id) {
        this.category_product_relation_id = id;
    }

    public Integer getCategoryId() {
        return category;
    }

    public void setCategoryId(int categoryId) {
        this.category = categoryId;
    }

    public Integer getProductId() {
        return product;
    }

    public void setProductId(int productId) {
        this.product = productId;
    }
}
