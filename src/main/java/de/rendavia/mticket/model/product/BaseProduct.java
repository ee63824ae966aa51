/*
 * Models a ticket product: names and descriptions, vu name and role, sort order, visibility, sale
 * window, anonymity, category path and the layout blocks that make up its form. The helper methods
 * walk layout_blocks and their fields in order to find sub-product fields, the validation_date
 * field's content and the zones field. Each helper iterates layout_blocks directly, so it must be
 * set before they are called, and it calls getName or type checks on every field visited.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BaseProduct extends BaseModel {

    /**
     * Starts at -1 until an id is set.
     */
    private int product_id = -1;
    private String ticket_name;
    private String ticket_matching_name;
    private String ticket_description;
    private String ticket_description_detailed;
    private String vu_name;
    private String vu_role;
    private int sort_order;
    private boolean visible;
    /**
     * Epoch milliseconds, as toString passes them to Date; a null value prints as null.
     */
    private Long sale_date_from;
    private Long sale_date_to;
    private boolean anonymous;
    private List<BaseCategory> categories_path;
    /**
     * The getter and setter hand over the list itself, so callers share it with this product.
     */
    private List<BaseLayoutBlock> layout_blocks;

    public BaseProduct() {

    }

    @Override
    public String toString() {
        // Lists the scalar fields only; categories and layout blocks are left out, and sale dates
        // print via Date.toLocaleString in the device's default locale and time zone.
        String ret = "";
        ret += "product_id: " + this.product_id;
        ret += ", ticket_name: " + this.ticket_name;
        ret += ", ticket_machting_name: " + this.ticket_matching_name;
        ret += ", ticket_description: " + this.ticket_description;
        ret += ", ticket_description_detailed: " + this.ticket_description_detailed;
        ret += ", vu_nam: " + this.vu_name;
        ret += ", vu_role: " + this.vu_role;
        ret += ", sort_order: " + this.sort_order;
        ret += ", visible: " + this.visible;
        ret += ", sales_date_from: " + (this.sale_date_from != null ? new Date(this.sale_date_from).toLocaleString() : null);
        ret += ", sale_date_to: " + (this.sale_date_to != null ? new Date(this.sale_date_to).toLocaleString() : null);
        ret += ", anonymous: " + this.anonymous;
        return ret;
    }

    public int getProductId() {
        return product_id;
    }

    public void setProductId(int product_id) {
        this.product_id = product_id;
    }

    public String getTicketName() {
        return ticket_name;
    }

    public void setTicketName(String ticket_name) {
        this.ticket_name = ticket_name;
    }

    public String getTicketMatchingName() {
        return ticket_matching_name;
    }

    public void setTicketMatchingName(String ticket_matching_name) {
        this.ticket_matching_name = ticket_matching_name;
    }

    public String getTicketDescription() {
        return ticket_description;
    }

    public void setTicketDescription(String ticket_description) {
        this.ticket_description = ticket_description;
    }

    public String getTicketDescriptionDetailed() {
        return ticket_description_detailed;
    }

    public void setTicketDescriptionDetailed(String ticket_description_detailed) {
        this.ticket_description_detailed = ticket_description_detailed;
    }

    public String getVUName() {
        return vu_name;
    }

    public void setVUName(String vu_name) {
        this.vu_name = vu_name;
    }

    public String getVURole() {
        return vu_role;
    }

    public void setVURole(String vu_role) {
        this.vu_role = vu_role;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Long getSaleDateFrom() {
        return sale_date_from;
    }

    public void setSaleDateFrom(Long sale_date_from) {
        this.sale_date_from = sale_date_from;
    }

    public Long getSaleDateTo() {
        return sale_date_to;
    }

    public void setSaleDateTo(Long sale_date_to) {
        this.sale_date_to = sale_date_to;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public List<BaseCategory> getCategoriesPath() {
        return categories_path;
    }

    public void setCategoriesPath(List<BaseCategory> categories_path) {
        this.categories_path = categories_path;
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    public void setLayoutBlocks(List<BaseLayoutBlock> layout_blocks) {
        this.layout_blocks = layout_blocks;
    }

    /**
     * Concatenates each block's sub-product fields in block order; blocks without any add nothing.
     */
    public List<BaseLayoutField> getSubProductFields() {
        ArrayList<BaseLayoutField> result = new ArrayList<>();
        for (BaseLayoutBlock block: layout_blocks) {
            List<BaseLayoutField> subProdFields = block.getFieldsWithSubProducts();
            if (subProdFields.size() > 0) {
                result.addAll(subProdFields);
            }
        }
        return result;
    }

    /**
     * Returns the content map of the first field named validation_date across all blocks, or null
     * when none exists; the map is the field's own, so edits reach the field.
     */
    public Map<String, Object> getValidationDateContent() {
        Map<String, Object> content;
        for (BaseLayoutBlock lb : layout_blocks) {
            for (BaseLayoutField f : lb.getFields()) {
                if (f.getName().equals("validation_date")) {
                    content = f.getContent();
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field named zones, scanning blocks and then their fields in order, or
     * null.
     */
    public BaseLayoutField getZoneLayoutField() {
        BaseLayoutField field;
        for (BaseLayoutBlock lb : layout_blocks) {
            for (BaseLayoutField f : lb.getFields()) {
                if (f.getName().equals("zones")) {
                    field = f;
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Null when there is no zones field, otherwise that field's own content map.
     */
    public Map<String, Object> getZoneLayoutFieldContent() {
        BaseLayoutField field = getZoneLayoutField();
        return field != null ? field.getContent() : null;
    }

}
