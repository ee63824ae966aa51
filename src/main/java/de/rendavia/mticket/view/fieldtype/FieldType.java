/*
 * Base for field handlers that turn a layout field's model into a ViewType and, through
 * SingleChoiceLabeler, supply its choice list. The constructor stores the LayoutFieldView first
 * and then asks the subclass's createViewType for a view, so that factory method can already reach
 * mFieldView and getModel. The required flag and the model are read from or passed on to the field
 * view rather than kept here.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;

public abstract class FieldType implements SingleChoiceLabeler {
    public static final String TYPE_ACCOUNT_PARAMETER  = "account_field";
    public static final String TYPE_CUSTOMER_CONSENT   = "customer_consent";
    public static final String TYPE_DISPLAY            = "display";
    public static final String TYPE_FIXED              = "fixed";
    public static final String TYPE_PAYMENT_PARAMETER  = "payment_property";
    public static final String TYPE_PERSONALIZATION    = "personalization_property";
    public static final String TYPE_SUB_PRODUCT        = "subproduct";
    protected           ViewType  mType;
    protected           LayoutFieldView mFieldView;

    /**
     * Subclasses run their createViewType from inside this constructor, before their own field
     * initializers have executed.
     */
    public FieldType(LayoutFieldView fieldView) {
        mFieldView = fieldView;
        mType = createViewType(getModel());
    }

    public abstract ViewType createViewType(BaseLayoutField layoutField);

    public void setRequired() {
        mFieldView.setRequired();
    }

    public void resetRequired() {
        mFieldView.resetRequired();
    }

    public BaseLayoutField getModel() {
        return mFieldView.getModel();
    }

    /**
     * If createViewType returned null during construction, this tries the factory again on each
     * call until a non-null view is produced.
     */
    public ViewType getViewType() {
        if (mType == null) {
            mType = createViewType(getModel());
        }
        return mType;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }


}
