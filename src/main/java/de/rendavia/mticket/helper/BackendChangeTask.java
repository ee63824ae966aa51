/*
 * Switches the app to another backend. Off the main thread it deletes all stored tickets and
 * products with their last-sync markers, closes the database, logs out and saves the chosen
 * backend. Back on the main thread, it then recreates the activity so the activity starts again
 * against the new backend.
 */
package de.rendavia.mticket.helper;

import android.os.AsyncTask;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;

/**
 * Background Task to change current active Backend
 *
 */
public class BackendChangeTask extends AsyncTask<Backend, Void, Void> {

    /**
     * Activity for refreshing
     */
    private RenteroActivity mActivity;

    /**
     * @param activity activity that is recreated after the backend change
     */
    public BackendChangeTask(RenteroActivity activity) {
        // Serves as the context for database, preferences and session work in the background, and
        // is the activity recreated afterwards.
        mActivity = activity;
    }

    /**
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(Backend... backend) {
        // execute must be given at least one Backend. Only the first one is used, and it is saved
        // only after all old data has been removed.
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(mActivity);
        TicketPeer ticketAdap = new TicketPeer(mActivity, dbProvider);
        ProductPeer prodAdap = new ProductPeer(mActivity, dbProvider);

        ticketAdap.deleteAllTickets();
        // Removed together with the rows, so no sync timestamp is left describing tickets that no
        // longer exist.
        Preferences.removeValue(mActivity, Preferences.PrefLabel.LAST_TICKET_SYNC);

        prodAdap.deleteAllProducts();
        Preferences.removeValue(mActivity, Preferences.PrefLabel.LAST_MANIFEST_SYNC);

        dbProvider.close();

        /* Logout */
        Session.logout(mActivity);

        /* Save new Backend */
        BackendManager.saveActiveBackend(mActivity, backend[0]);

        return null;
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Void v) {
        /* Recreate Activity with new active backend */
        mActivity.recreateActivity();
    }
}
