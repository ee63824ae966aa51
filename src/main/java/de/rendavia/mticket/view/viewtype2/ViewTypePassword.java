package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;
import android.widget.Toast;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.fieldtype.FieldType;

/**
 * Password field whose value is masked with dots in the layout and hidden in the input dialog.
 */
public class ViewTypePassword extends ViewTypeText {

    public static final String DOT = "\u2022";

    /**
     * Equals InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD (1 | 128).
     */
    private static final int INPUT_TYPE_PASSWORD = 129;

    public ViewTypePassword(LayoutFieldView layoutFieldView, FieldType fieldType) {
        super(layoutFieldView, fieldType);
    }

    @Override
    public void onUpdateValueInView(ViewTypeViewHolder holder, String updatedValue, int state) {
        // Mask the display value for update states 0x01 and 0x20
        if (updatedValue != null && !updatedValue.equals(getDefaultValue())) {
            // The default value is shown unmasked. Otherwise each character becomes one dot, for
            // example "abc" shows three dots.
            if ((state & STATE_VALUE) != 0 || (state & STATE_RAW_VALUE) != 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < updatedValue.length(); i++) {
                    stringBuilder.append(DOT);
                }
                updatedValue = stringBuilder.toString();
            }
        }
        super.onUpdateValueInView(holder, updatedValue, state);
    }

    /**
     * Creates the dialog view, hiding the user input also in the dialog
     */
    @Override
    public BaseEditText createDialogView(LayoutInflater inflater) {
        BaseEditText eti = super.createDialogView(inflater);
        if (eti == null) {
            Toast.makeText(getContext(), "SBH: super.createDialogView returned null!!", Toast.LENGTH_LONG).show();
        }
        // Overrides any input type set from keyboard_type in the parent.
        eti.setInputType(ViewTypePassword.INPUT_TYPE_PASSWORD);

        return eti;
    }
}
