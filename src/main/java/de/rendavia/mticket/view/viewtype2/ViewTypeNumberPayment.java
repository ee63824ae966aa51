/*
 * Default-value text field whose dialog editor is a NumberEditText; the default clearing on click
 * and the DefaultValidator still come from ViewTypeTextWithDefaultValue.
 */
package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.edittext.number.NumberEditText;
import de.rendavia.mticket.view.fieldtype.FieldType;

public class ViewTypeNumberPayment extends ViewTypeTextWithDefaultValue {

	public ViewTypeNumberPayment(LayoutFieldView layoutFieldView, FieldType fieldType) {
		super(layoutFieldView, fieldType);
	}

    @Override
    public BaseEditText createDialogView(LayoutInflater inflater) {
        return new NumberEditText(getContext(), inflater);
    }

}
