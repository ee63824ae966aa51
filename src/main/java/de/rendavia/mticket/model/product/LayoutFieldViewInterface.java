/*
 * Field view contract: model, product, view type, enclosing block view, Android Context and an
 * error setter.
 */
package de.rendavia.mticket.model.product;

import android.content.Context;

public interface LayoutFieldViewInterface {

    BaseLayoutField getModel();

    BaseProduct getProduct();

    ViewTypeInterface getViewType();

    LayoutBlockViewInterface getBlock();

    Context getContext();

    void setError(String msg);
}
