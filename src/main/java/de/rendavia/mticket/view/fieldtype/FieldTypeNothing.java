/*
 * Fallback handler that always builds a ViewTypeNothing, whatever the model contains, and reports
 * no choices.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.List;

public class FieldTypeNothing extends FieldType {

    public FieldTypeNothing(LayoutFieldView fieldView){
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        return new ViewTypeNothing(mFieldView, this);
    }

    @Override
    public List<Choice> getSingleChoices() {
        return null;
    }
}
