/*
 * Base AlertDialog that stores a title, a message and a positive-button listener, then applies
 * them in onCreate just before the platform builds the dialog. Constructors that take a message
 * make the dialog itself the listener, whose onClick does nothing unless a subclass overrides it,
 * while the context-only constructor leaves the listener null. setOnClickListener replaces the
 * listener and has an effect only if it is called before the dialog is first created.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.rentero.mobile.android.mvv.R;

/**
 * Class for showing a simple Dialog
 * you can set a title, message and an OnClickListener for the positive button
 */
public abstract class CustomDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {

    protected String mTitle = "";
    protected String mMessage = "";
    protected DialogInterface.OnClickListener mOnClickListener;

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, String message) {
        super(context);
        mMessage = message;
        mOnClickListener = this;
    }

    public CustomDialog(Context context, String title, String message) {
        super(context);
        mMessage = message;
        mTitle = title;
        mOnClickListener = this;
    }

    public CustomDialog(Context context, int title, String message) {
        this(context, getStringFromRes(context, title), message);
    }


    public CustomDialog(Context context, int title, int message) {
        this(context, getStringFromRes(context, title), getStringFromRes(context, message));
    }


    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Title, message and button are set before super.onCreate so the AlertDialog builds its
        // layout with them.
        setTitle(mTitle);
        setMessage(mMessage);

        setButton(AlertDialog.BUTTON_POSITIVE, getStringFromRes(getContext(), R.string.dialog_set), mOnClickListener);

        super.onCreate(savedInstanceState);
    }

    /**
     * Helper function to get a resource string from res
     */
    protected static String getStringFromRes(Context context, int res) {
        return context.getResources().getString(res);
    }

    /**
     * Does nothing by default, may be overridden
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
