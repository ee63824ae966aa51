/*
 * Ties a block's view to its BaseLayoutBlock model and its field views.
 */
package de.rendavia.mticket.model.product;

import java.util.List;

public interface LayoutBlockViewInterface {

    BaseLayoutBlock getModel();

    List<? extends LayoutFieldViewInterface> getFieldViews();
}
