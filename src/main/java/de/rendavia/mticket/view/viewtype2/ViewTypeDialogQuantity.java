package de.rendavia.mticket.view.viewtype2;

import android.content.DialogInterface;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.ArrayList;
import java.util.List;

/**
 * Single choice ViewType that overrides {@link #initChoices()} to load
 * choices that fit the range of minValue and maxValue defined in the content.
 */
public class ViewTypeDialogQuantity extends ViewTypeDialogSingleChoice {

    public static final String KEY_MIN = "min";
    public static final String KEY_MAX = "max";

    protected int minValue;
    protected int maxValue;

    /**
     * Default constructor
     *
     * @param fieldView
     * @param type
     */
    public ViewTypeDialogQuantity(LayoutFieldView fieldView, FieldType type) {
        super(fieldView, type);
    }

    @Override
    protected String getDefaultValue() {
        // A required quantity field preselects the first, lowest quantity instead of the inherited
        // default.
        if (getFieldView().isRequired() && getChoices().size() > 0) {
            return getChoices().get(0).getKey();
        }
        return super.getDefaultValue();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // this might post a field2-dialog if the content defines a field2
        super.onClick(dialog, which);
    }

    @Override
    protected List<Choice> initChoices() {
        // Both "min" and "max" must hold integers. A missing key fails when unboxed, and maxValue
        // must not be below minValue - 1, or the list capacity goes negative.
        minValue = (int) getModelContent().get(KEY_MIN);
        maxValue = (int) getModelContent().get(KEY_MAX);

        // Bounds are inclusive: min 1 and max 6 give six choices with the keys "1" to "6", in
        // ascending order.
        ArrayList<Choice> choices = new ArrayList<>(maxValue - minValue + 1);
        for (int i = minValue; i <= maxValue; i++) {
            String keyVal = String.valueOf(i);
            choices.add(new Choice(keyVal));
        }

        return choices;
    }
}
