/*
 * Reconciles the local ticket database with the server's ticket list. handleIntent fetches the
 * list of ticket IDs, deletes local tickets the server no longer lists and downloads the ones
 * missing locally in a single request. It calls the SyncService handling only when a list came
 * back. The start methods keep the launching intent and its result receiver in a static field for
 * getResultReceiver, and onDestroy clears it. mSyncRequest and mDownloadRequest hold a request
 * only while it executes.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.model.ticketlist.BaseTicketList;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.ticketkauf.productlist.view.TicketListRequest;
import de.rendavia.ticketkauf.productlist.view.TicketRequest;

import java.util.ArrayList;
import java.util.List;

public class TicketSyncService extends SyncService {

    public static final String TAG = TicketSyncService.class.getSimpleName();

    /**
     * Static launch intent, set in start and cleared in onDestroy; getResultReceiver reads the
     * receiver from it.
     */
    private static Intent sIntent;
    private static long start_timestamp;

    /**
     * @return true, if started. Otherwise false
     */
    public static boolean startIfUserIsLoggedIn(Context context, ResultReceiver receiver) {
        boolean started = false;

        // Logged-out users are logged out explicitly and no sync starts.
        if (Session.isUserLoggedIn(context)) {
            LogCat.v(TAG, "startIfUserIsLoggedIn: true");
            started = start(context, receiver);
        } else {
            LogCat.v(TAG, "startIfUserIsLoggedIn: false");
            Session.logout(context);
        }
        return started;
    }

    /**
     * Warning! May return null.
     */
    public static ServiceResultReceiver getResultReceiver() {
        if (sIntent != null && sIntent.getExtras() != null && sIntent.getExtras().containsKey("result_receiver")) {
            return (ServiceResultReceiver) sIntent.getExtras().get("result_receiver");
        }
        return null;
    }

    public static boolean start(Context ctx, ResultReceiver receiver) {
        boolean started = false;
        // Refuses a second start while a sync runs, so start_timestamp and sIntent belong to the
        // active run.
        if (!isRunning(ctx)) {
            LogCat.v(TAG, TAG + " starting now");
            start_timestamp = System.currentTimeMillis();
            sIntent = new Intent(ctx, TicketSyncService.class);
            sIntent.putExtra("result_receiver", receiver);
            ctx.startService(sIntent);
            started = true;
        } else {
            LogCat.v(TAG, TAG + " already running");
        }
        return started;
    }

    public static boolean isRunning(Context ctx) {
        // Identifies the service by its fully qualified class name.
        return isRunning(ctx, TicketSyncService.class.getName());
    }

    public static void stop(Context ctx) {
        // Uses a fresh explicit intent, so stopping works even when sIntent is null.
        Intent intent = new Intent(ctx, TicketSyncService.class);
        ctx.stopService(intent);
    }

    public TicketSyncService() {
        // Hands the base class the preference label under which the time of the last ticket sync
        // is kept.
        super(TAG, Preferences.PrefLabel.LAST_TICKET_SYNC);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws Exception {
        mSyncRequest = TicketListRequest.create(getApplicationContext(), mAuthenticationCredits);

        // The result is cast to BaseTicketList; its getTickets list holds the ticket IDs the
        // server reports.
        BaseTicketList baseTicketList = (BaseTicketList) mSyncRequest.execute();
        mSyncRequest = null;

        // With no list, nothing is deleted or downloaded and the base handling is skipped.
        if (baseTicketList != null) {
            handleTickets(baseTicketList.getTickets());
            // Runs only after local tickets have been reconciled.
            super.handleIntent(intent);
        } else {
            LogCat.e(TAG, "Returned " + BaseTicketList.class.getSimpleName() + " object is null");
        }

        LogCat.v(TAG, TAG + " finished. Required time: " + ((System.currentTimeMillis() - start_timestamp)) + "ms");
    }


    private void handleTickets(List<String> ticketListFromService) throws Exception {
        // Compare the TicketIds returned from the service
        // with those in the DB.
        TicketPeer ticketAdap = new TicketPeer(getApplicationContext(), mDatabaseProvider);
        // IDs of every ticket currently stored locally.
        List<String> ticketsInDB = ticketAdap.getAllTicketIds();

        // Make a list of tickets we need to delete
        List<String> ticketsToDelete = new ArrayList<String>(ticketsInDB);
        // Set difference, e.g. DB {A,B,C} and server {B,C,D} leave {A} to delete.
        ticketsToDelete.removeAll(ticketListFromService);

        // Delete the tickets in local DB which are not
        // in the server database anymore
        if (ticketsToDelete.size() > 0) {
            ticketAdap.deleteTicketsById(ticketsToDelete);
        }

        List<String> ticketsToDownload = new ArrayList<String>(ticketListFromService);
        // With the same example, {D} remains: on the server but not stored locally.
        ticketsToDownload.removeAll(ticketsInDB);

        // Download all ticket which are not already in local Database
        if (ticketsToDownload.size() > 0) {
            // One request covers all missing IDs rather than one request per ticket.
            mDownloadRequest = TicketRequest.createForIds(getApplicationContext(), mAuthenticationCredits, ticketAdap, ticketsToDownload, false);
            mDownloadRequest.execute();
            mDownloadRequest = null;
        }

    }

    @Override
    public void onDestroy() {
        // Drops the static intent so getResultReceiver returns null after the service ends.
        sIntent = null;
        super.onDestroy();
    }

}
