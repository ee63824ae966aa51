/*
 * Handler for fields with fixed, well-known names that selects a ViewType from the field's name
 * rather than from its content map. "location", "via" and "destination" share the location
 * autocomplete view, and "quantity" and "person_number" share the quantity dialog. The product
 * field gets an empty view, and a name outside the listed constants gets no view at all. These
 * fields provide no choice list.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeCheckBoxPersonalization;
import de.rendavia.mticket.view.viewtype2.ViewTypeDateFixed;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogQuantity;
import de.rendavia.mticket.view.viewtype2.ViewTypeLocationAutoComplete;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.ViewTypeZone;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.List;

public class FieldTypeFixed extends FieldType {

    public static final String NAME_PRODUCT = "product";
    public static final String NAME_DATE = "validation_date";
    public static final String NAME_QUANTITY = "quantity";
    public static final String NAME_PERSON_NUMBER = "person_number";
    public static final String NAME_SWITCH = "personalization_switch";
    public static final String NAME_LOCATION = "location";
    public static final String NAME_VIA = "via";
    public static final String NAME_DESTINATION = "destination";
    public static final String NAME_ZONES = "zones";

    public FieldTypeFixed(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Comparison is exact and case-sensitive on model.getName(), so a field named "Zones" would
     * not match NAME_ZONES.
     */
    @Override
    public ViewType createViewType(BaseLayoutField model) {
        String name = model.getName();

        ViewType viewType;
        // The product field is shown with ViewTypeNothing, meaning it renders no input.
        if (name.equals(NAME_PRODUCT)) {
            viewType = new ViewTypeNothing(mFieldView, this);
        } else if (name.equals(NAME_DATE)) {
            viewType = new ViewTypeDateFixed(mFieldView, this);
        } else if (name.equals(NAME_SWITCH)) {
            viewType = new ViewTypeCheckBoxPersonalization(mFieldView, this);
        } else if (name.equals(NAME_ZONES)) {
            viewType = new ViewTypeZone(mFieldView, this);
        } else if (name.equals(NAME_LOCATION) || name.equals(NAME_VIA) ||
                name.equals(NAME_DESTINATION)) {

            viewType = new ViewTypeLocationAutoComplete(mFieldView, this);
        } else if (name.equals(NAME_QUANTITY) || name.equals(NAME_PERSON_NUMBER)) {
            viewType = new ViewTypeDialogQuantity(mFieldView, this);
        } else {
            // An unrecognised name returns null, unlike the other handlers; FieldType.getViewType
            // then calls this method again on every later request.
            viewType = null;
        }
        return viewType;
    }

    /**
     * Fixed fields supply no single-choice options, so this returns null.
     */
    @Override
    public List<Choice> getSingleChoices() {
        return null;
    }
}
