/*
 * Shows the active backend's name as this menu entry's description and lets the user switch to
 * another backend. init reads the active backend from BackendManager and copies its name into
 * description, so init must run before the description is displayed. onAction opens a backend
 * choice dialog. Picking a different backend opens a confirmation, and confirming starts a
 * BackendChangeTask for it. Picking the backend that is already active only closes the dialog.
 */
package de.rendavia.mticket.information.child;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

/**
 * This class is a {@link InfoChild InfoChild} which present the selected backend.
 *
 * With execution, the there are shown a dialog with all backends for selection.
 *
 * @see InfoChild
 */
public class BackendInfoChild extends InfoChildWithDescription {

    /**
     * Holds the backend that was active when init ran. onAction does not read this field. It
     * compares against BackendManager's current active backend instead.
     */
    private Backend activeBackend;

    public BackendInfoChild(int name, boolean requiresLogin) {
        super(name, requiresLogin);
    }

    @Override
    public void onAction(Fragment fragment) {
        // The cast below and the dialogs need a RenteroActivity as host. Any other host throws
        // IllegalStateException.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.TAG);
        }
        final RenteroActivity mActivity = (RenteroActivity) fragment.getActivity();
        BackendManager.getChooseBackendDialog(mActivity, mActivity.getString(R.string.dialog_backend_choice), true, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked position is used as an index into BackendManager.getBackends(), so
                // the choice dialog must list the backends in that list's order.
                final Backend backend = BackendManager.getBackends().get(which);
                // Choosing the already active backend skips the confirmation entirely, and only
                // the dismiss below runs.
                if (!backend.equals(BackendManager.getActiveBackend())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.info_struct_backend);
                    builder.setMessage(R.string.dialog_backend_change_confirm);
                    // The confirmation cannot be closed with the back key, so the user must press
                    // either set or cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //BackendChange needed
                            new BackendChangeTask(mActivity).execute(backend);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                // The choice dialog closes in both branches, and the confirmation dialog stays
                // open on its own.
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // The description reflects the backend at init time only, so after a backend change it
        // updates only when init runs again.
        activeBackend = BackendManager.getActiveBackend();
        description = activeBackend.getName();
    }

}
