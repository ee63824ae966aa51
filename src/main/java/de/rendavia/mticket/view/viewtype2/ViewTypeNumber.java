/*
 * Text field whose dialog editor is a NumberEditText; everything else, including sending the typed
 * string in the request, comes from ViewTypeText.
 */
package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.edittext.number.NumberEditText;
import de.rendavia.mticket.view.fieldtype.FieldType;

public class ViewTypeNumber extends ViewTypeText {

    public ViewTypeNumber(LayoutFieldView layoutFieldView, FieldType fieldType) {
        super(layoutFieldView, fieldType);
    }

    @Override
    public BaseEditText createDialogView(LayoutInflater inflater) {
        // Unlike the parent, this editor is not prefilled with getValue() and gets no
        // keyboard_type input type.
        return new NumberEditText(getContext(), inflater);
    }

}
