/*
 * Checkbox field that can open a dialog when tapped. onViewClick shows the dialog only if the
 * subclass's shouldShowDialog is true and the app holds the READ_CONTACTS permission; either way,
 * it then clears the error and flips the checkbox. The dialog is built once by the subclass from a
 * builder titled with the model label, then cached. It is shown with the field's current error in
 * its dialog_error view.
 */
package de.rendavia.mticket.view.viewtype2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

public abstract class ViewTypeDialogCheckbox extends ViewTypeCheckbox implements
        DialogInterface.OnClickListener
{

    private AlertDialog mDialog;

    public ViewTypeDialogCheckbox(LayoutFieldView fieldView, FieldType fieldType)
    {
        super(fieldView, fieldType);
    }


    @Override
    public void onViewClick(ViewTypeViewHolder holder)
    {
        // Holders of any other type make the click do nothing at all, not even toggle the
        // checkbox.
        if (holder instanceof CheckboxViewHolder)
        {
            CheckboxViewHolder checkboxViewHolder = (CheckboxViewHolder) holder;
            PackageManager pm = this.getContext().getPackageManager();
            // Dialog.show does not block, so the toggle below runs at once, whether or not a
            // dialog appeared.
            if (shouldShowDialog() && (pm.checkPermission(Manifest.permission.READ_CONTACTS,
                    this.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED))
            {
                showDialog();
            }
            resetError();
            checkboxViewHolder.getCheckBox().setChecked(!isChecked());
        }
    }


    public AlertDialog getDialog()
    {
        if (mDialog == null)
        {
            mDialog = createDialog();
        }
        return mDialog;
    }


    private AlertDialog createDialog()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        String dialogTitle = getModel().getLabel();
        adb.setTitle(dialogTitle);

        mDialog = createDialog(adb);
        // Touches outside the dialog no longer close it; this setting does not affect the back
        // key.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }


    protected abstract AlertDialog createDialog(AlertDialog.Builder adb);


    public abstract boolean shouldShowDialog();


    private void showDialog()
    {
        Dialog d = getDialog();
        d.show();
        // If the dialog has no dialog_error view, a warning is logged and the dialog still shows.
        TextView tv = (TextView) getDialog().findViewById(R.id.dialog_error);
        if (tv != null)
        {
            if (hasError())
            {
                tv.setText(getError());
                tv.setVisibility(View.VISIBLE);
            }
            else
            {
                tv.setVisibility(View.GONE);
            }
        }
        else
        {
            Log.w(TAG, "dialog: " + mDialog + " has no ErrorText with id 'dialog_error'!");
        }
    }


    /**
     * Ignores every click passed to it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // do nothing
    }


}
