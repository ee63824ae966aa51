/*
 * Handler for read-only display fields that chooses between a text view and a link view from the
 * content's "type" entry. Any other value, or a missing entry, yields ViewTypeNothing; such fields
 * offer no choices.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeDisplayLink;
import de.rendavia.mticket.view.viewtype2.ViewTypeDisplayText;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.List;

public class FieldTypeDisplay extends FieldType {

    public static final String TAG = FieldTypeDisplay.class.getSimpleName();
    protected static final String TYPE_DISPLAY_TEXT = "display_text";
    protected static final String TYPE_DISPLAY_LINK = "display_link";

    public FieldTypeDisplay(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        final String type;

        // A missing "type" is logged as an error and replaced by the empty string, which then
        // matches neither display type and falls through to ViewTypeNothing.
        if (!model.getContent().containsKey("type")) {
            type = "";
            LogCat.e(TAG, "Content does not contain required key \"type\"");
        } else {
            type = (String) model.getContent().get("type");
        }


        final ViewType view;
        if (type.equals(TYPE_DISPLAY_TEXT)) {
            view = new ViewTypeDisplayText(mFieldView, this);
        } else if (type.equals(TYPE_DISPLAY_LINK)) {
            view = new ViewTypeDisplayLink(mFieldView, this);
        } else {
            view = new ViewTypeNothing(mFieldView, this);
        }

        return view;
    }

    /**
     * Display fields have no selectable options, so this returns null rather than an empty list.
     */
    @Override
    public List<Choice> getSingleChoices() {
        return null;
    }

}
