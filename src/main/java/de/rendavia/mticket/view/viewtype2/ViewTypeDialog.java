/*
 * Base for fields that show a label and value in a row and edit the value in a dialog. A click on
 * the row calls showDialog, which gets the dialog from createDialog once and caches it. It then
 * shows the dialog, hides any old dialog error and swaps the positive and negative button
 * listeners for DialogOnClickDelegate instances. Those route clicks to onClick, which stores
 * getDialogOutput through setValue on the positive button and dismisses unless that left an error.
 * onUpdateValueInView turns state flags into colours, error text and enabled state on the
 * DialogViewHolder.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

public abstract class ViewTypeDialog extends ViewType implements DialogInterface.OnClickListener
{

    /**
     * Forwards a plain view click to a DialogInterface listener with a fixed dialog and button
     * code. Set directly on an AlertDialog button, it replaces the handler that would dismiss the
     * dialog after every click, so onClick decides about dismissal.
     */
    public static class DialogOnClickDelegate implements View.OnClickListener
    {

        private final Dialog mDialog;
        private final DialogInterface.OnClickListener mClickListener;
        private final int mWhich;


        public DialogOnClickDelegate(Dialog d, DialogInterface.OnClickListener listener, int which)
        {
            mDialog = d;
            mClickListener = listener;
            mWhich = which;
        }


        @Override
        public void onClick(View v)
        {
            mClickListener.onClick(mDialog, mWhich);
        }
    }


    /**
     * Holds the label, value, description and error views of the default field layout, looked up
     * once by id so that later updates need no further lookups.
     */
    public static class DialogViewHolder implements ViewTypeViewHolder
    {

        private final ViewGroup mRootView;
        private final TextView  mLabelView;
        private final TextView  mValueView;
        private final TextView  mDescriptionView;
        private final TextView  mErrorView;


        public DialogViewHolder(ViewGroup rootLayout)
        {
            mRootView = rootLayout;
            mLabelView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_label);
            mValueView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_value);
            mDescriptionView =
                    (TextView) mRootView.findViewById(R.id.rentero_layout_field_description);
            mErrorView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_error);
        }


        @Override
        public final ViewGroup getRootView()
        {
            return mRootView;
        }


        /**
         * Setting error text also makes the error view visible; setErrorVisibility can hide it
         * again.
         */
        @Override
        public void setErrorText(CharSequence errorText)
        {
            mErrorView.setText(errorText);
            mErrorView.setVisibility(View.VISIBLE);
        }


        @Override
        public void setErrorTextColor(int color)
        {
            mErrorView.setTextColor(color);
        }


        @Override
        public void setErrorVisibility(int visibility)
        {
            mErrorView.setVisibility(visibility);
        }


        @Override
        public void setLabelText(CharSequence labelText)
        {
            mLabelView.setText(labelText);
        }


        @Override
        public void setLabelTextColor(int color)
        {
            mLabelView.setTextColor(color);
        }


        @Override
        public void setLabelVisibility(int visibility)
        {
            mLabelView.setVisibility(visibility);
        }


        @Override
        public void setValueText(CharSequence valueText)
        {
            // if a new value is set, we unset any error
            mErrorView.setVisibility(View.GONE);
            mValueView.setText(valueText);
        }


        @Override
        public void setValueTextColor(int color)
        {
            mValueView.setTextColor(color);
        }


        @Override
        public void setValueVisibility(int visibility)
        {
            mValueView.setVisibility(visibility);
        }


        /**
         * Adds rather than replaces a watcher, so each call stacks another listener on the value
         * view.
         */
        public void setTextWatcher(TextWatcher watcher)
        {
            mValueView.addTextChangedListener(watcher);
        }


        @Override
        public void setValueTextInputType(int textInput)
        {
            mValueView.setInputType(textInput);
        }


        @Override
        public void setDescriptionText(CharSequence text)
        {
            mDescriptionView.setText(text);
        }


        @Override
        public void setDescriptionColor(int color)
        {
            mDescriptionView.setTextColor(color);
        }


        @Override
        public void setDescriptionVisibility(int visibility)
        {
            mDescriptionView.setVisibility(visibility);
        }


    }


    /**
     * Set on the first showDialog; since the dialog is cached, its buttons keep the replaced
     * listeners and need no second replacement.
     */
    private boolean                   hasReplacedButtonListeners = false;
    public final static String TAG = ViewTypeDialog.class.getSimpleName();

    private Dialog mDialog;


    public ViewTypeDialog(LayoutFieldView fieldView, FieldType fieldType, boolean enabled)
    {
        super(fieldView, fieldType, enabled);
    }


    public ViewTypeDialog(LayoutFieldView fieldView, FieldType fieldType)
    {
        this(fieldView, fieldType, true);
    }


    public abstract Dialog createDialog();


    public abstract String getDialogOutput();


    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField field)
    {
        // Inflated with attachToRoot false, so the field view only supplies layout parameters and
        // the holder owns the unattached root.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_default,
                getFieldView(),
                false);
        DialogViewHolder holder = new DialogViewHolder(rootView);

        holder.setLabelText(field.getLabel());
        holder.setTextWatcher(getValueTextWatcher());
        return holder;
    }


    /**
     * Lazy: createDialog runs on the first call, and again on later calls as long as it keeps
     * returning null.
     */
    public Dialog getDialog()
    {
        if (mDialog == null)
        {
            mDialog = createDialog();
        }
        return mDialog;
    }


    public void showDialog()
    {
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Listeners are replaced only after show, because the AlertDialog button views exist
            // only once the dialog has been created.
            dialog.show();
            // reset error to nothing in dialog
            TextView dialogErrorText = (TextView) dialog.findViewById(R.id.dialog_error);
            if (dialogErrorText != null)
            {
                dialogErrorText.setVisibility(View.GONE);
            }

            replaceButtonListeners(dialog);
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Example: if setValue leaves an error after the positive button, hasError is true and the
        // dialog stays open for correction; negative or neutral always closes it.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            setValue(getDialogOutput());
        }

        // only positive button will not necessarily close the dialog (in error cases)
        if (!hasError() || which == DialogInterface.BUTTON_NEGATIVE
                || which == DialogInterface.BUTTON_NEUTRAL)
        {
            dialog.dismiss();
        }
    }


    /**
     * The branches are exclusive and checked in order, so when STATE_VALUE and STATE_ERROR are
     * both set, only the value branch runs and the error is cleared.
     */
    @Override
    public void onUpdateValueInView(ViewTypeViewHolder holder, String value, int updateState)
    {
        // Reset Error (with HIGHEST priority)
        if ((updateState & STATE_VALUE) != 0)
        {
            holder.setValueText(value);
            holder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text));
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
        }

        // Set Error (with higher priority than enabled :-)
        else if ((updateState & STATE_ERROR) != 0)
        {
            holder.setValueTextColor(Color.RED);
            holder.setErrorTextColor(Color.RED);
            holder.setErrorText(value);
            holder.setErrorVisibility(View.VISIBLE);
        }

        // Enable View
        else if ((updateState & STATE_ENABLED) != 0)
        {
            holder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text));
            holder.getRootView().setEnabled(true);
        }

        // Disable View
        else if ((updateState & STATE_DISABLED) != 0)
        {
            holder.setValueTextColor(
                    EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text_disabled));
            holder.getRootView().setEnabled(false);
        }
    }


    private void replaceButtonListeners(Dialog d)
    {
        if (!hasReplacedButtonListeners)
        {
            hasReplacedButtonListeners = true;

            // android.R.id.button1 and button2 are the platform ids of the positive and negative
            // AlertDialog buttons; the neutral button keeps its default listener.
            Button positiveButton = (Button) d.findViewById(android.R.id.button1);
            if (positiveButton != null)
            {
                positiveButton.setOnClickListener(new DialogOnClickDelegate(mDialog,
                        this,
                        DialogInterface.BUTTON_POSITIVE));
            }

            Button negativeButton = (Button) d.findViewById(android.R.id.button2);
            if (negativeButton != null)
            {
                negativeButton.setOnClickListener(new DialogOnClickDelegate(mDialog,
                        this,
                        DialogInterface.BUTTON_NEGATIVE));
            }
        }
    }


    @Override
    protected void onViewClick(ViewTypeViewHolder holder)
    {
        showDialog();
    }


}
