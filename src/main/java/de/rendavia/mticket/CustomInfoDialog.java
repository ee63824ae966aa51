/*
 * Info dialog that adds the platform info icon to the base dialog and, when only a message is
 * given, uses the info string resource as title. The other constructors pass title and message
 * straight to CustomDialog.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.Bundle;

import de.rentero.mobile.android.mvv.R;

/**
 * Dialog to show some content
 * the title is "Info" by default but can also be set
 */
public class CustomInfoDialog extends CustomDialog {

    public CustomInfoDialog(Context context, String title, String message) {
        super(context, title, message);
    }

    public CustomInfoDialog(Context context, int title, String message) {
        super(context, title, message);
    }

    public CustomInfoDialog(Context context, int title, int message) {
        super(context, title, message);
    }

    public CustomInfoDialog(Context context, String message) {
        super(context, message);
        mTitle = getStringFromRes(context, R.string.info);
    }

    public CustomInfoDialog(Context context, int message) {
        this(context, getStringFromRes(context, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The icon must be set before super.onCreate applies the stored fields.
        setIcon(android.R.drawable.ic_dialog_info);
        super.onCreate(savedInstanceState);
    }

}
