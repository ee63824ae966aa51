/*
 * Handler for payment fields that reuses FieldTypeDefault's choice parsing and semester map but
 * uses its own type-to-view mapping. Dates and numbers get payment-specific views. "checkbox_url"
 * and "password" are not recognised here and become ViewTypeNothing. A checkbox is always the
 * plain checkbox, even when the content has a "url" entry.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtype2.ViewTypeDatePayment;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogSingleChoice;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.ViewTypeNumberPayment;
import de.rendavia.mticket.view.viewtype2.ViewTypeText;

public class FieldTypePayment extends FieldTypeDefault {

    public FieldTypePayment(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Overrides the default mapping entirely, so changes to FieldTypeDefault.createViewType do not
     * reach payment fields.
     */
    @Override
    public ViewType createViewType(BaseLayoutField fieldModel) {
        final ViewType viewType;
        if (fieldModel.getContent().containsKey(KEY_CONTENT_TYPE)) {
            final String type = (String) fieldModel.getContent().get(KEY_CONTENT_TYPE);
            if (type.equals(TYPE_TEXT)) {
                viewType = new ViewTypeText(mFieldView, this);
            } else if (type.equals(TYPE_DATE)) {
                viewType = new ViewTypeDatePayment(mFieldView, this);
            } else if (type.equals(TYPE_CHOICE)) {
                viewType = new ViewTypeDialogSingleChoice(mFieldView, this);
            } else if (type.equals(TYPE_NUMBER)) {
                viewType = new ViewTypeNumberPayment(mFieldView, this);
            } else if (type.equals(TYPE_CHECKBOX)) {
                viewType = new ViewTypeCheckbox(mFieldView, this);
            } else {
                viewType = new ViewTypeNothing(mFieldView, this);
            }
        } else {
            viewType = new ViewTypeNothing(mFieldView, this);
        }
        return viewType;
    }
}
