/*
 * Builds the field's dialog as an AlertDialog titled with the model label, hands the builder to a
 * subclass to finish it, and keeps the dialog from closing when the user touches outside it.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.app.Dialog;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;

public abstract class ViewTypeAlertDialog extends ViewTypeDialog {

    public static final String TAG = ViewTypeAlertDialog.class.getSimpleName();

    public ViewTypeAlertDialog(LayoutFieldView view, FieldType type)
    {
        super(view, type);
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        String title = getModel().getLabel();
        dialogBuilder.setTitle(title);
        Dialog dialog = createDialog(dialogBuilder);
        // Set after the subclass has built the dialog, so this setting overrides whatever the
        // subclass chose.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public abstract AlertDialog createDialog(AlertDialog.Builder builder);

}
