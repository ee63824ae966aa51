/*
 * Keeps locally stored tickets supplied with their ticket templates by downloading missing ones in
 * parallel and deleting expired ones. A static start method checks the login, stores the launching
 * intent with its result receiver in a static field, and starts the service. getResultReceiver and
 * stop read that field, and onDestroy clears it. handleIntent walks the current, future and
 * expired ticket lists in that order. Each list gets its own thread pool and must finish all its
 * downloads before the next list starts. Download tasks share the service's ticket peer and
 * credentials and report progress through the stored intent.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketTemplatePeer;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.ticketkauf.helper.ReflectionHelper;
import de.rendavia.ticketkauf.productlist.view.TicketRequest;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TicketDownloadService extends BaseHttpService {

    public static final String TAG = TicketDownloadService.class.getSimpleName();
    /**
     * Set only by startIfUserIsLoggedIn and cleared in onDestroy, so it is null before the first
     * start in this process and after the service ends.
     */
    private static Intent sIntent;

    /**
     * Static start time read by handleIntent to log the total run time; a second start while
     * running is refused, so it is not overwritten mid-run.
     */
    private static long start_timestamp;

    protected TicketRequest mTicketRequest;
    protected TicketPeer mTicketPeer;


    public TicketDownloadService() {
        super(TAG);
    }

    /**
     * @return true, if started. Otherwise false
     */
    public static boolean startIfUserIsLoggedIn(Context context, ResultReceiver receiver) {
        boolean started = false;
        LogCat.v(TAG, TAG + " startIfUserIsLoggedIn called by: " + ReflectionHelper.getCallingClassName() + "." +
                ReflectionHelper.getCallingMethodName());
        // A logged-out user triggers Session.logout and a false return instead of a start.
        if (Session.isUserLoggedIn(context)) {
            LogCat.v(TAG, "startIfUserIsLoggedIn: true");

            // The running check goes through BaseHttpService with TAG as the service identifier,
            // so repeated calls while a run is active start nothing.
            if (!isRunning(context)) {
                LogCat.v(TAG, TAG + " starting now");
                start_timestamp = System.currentTimeMillis();
                sIntent = new Intent(context, TicketDownloadService.class);
                // Stored under "result_receiver", the same key getResultReceiver looks up.
                sIntent.putExtra("result_receiver", receiver);
                context.startService(sIntent);
                started = true;
            } else {
                LogCat.v(TAG, TAG + " already running");
            }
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
        // Returns the receiver given at start, cast to ServiceResultReceiver; null when no start
        // intent is held or it carries no extras.
        if (sIntent != null && sIntent.getExtras() != null && sIntent.getExtras().containsKey("result_receiver")) {
            return (ServiceResultReceiver) sIntent.getExtras().get("result_receiver");
        }
        return null;
    }

    public static boolean isRunning(Context ctx) {
        return BaseHttpService.isRunning(ctx, TAG);
    }

    public static void stop(Context ctx) {
        // Does nothing unless this process started the service and it has not been destroyed yet.
        if (sIntent != null) {
            ctx.stopService(sIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One peer per service instance, shared by handleIntent and every TicketTemplateTask on
        // the pool threads.
        mTicketPeer = new TicketPeer(getApplicationContext(), mDatabaseProvider);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws Exception {
        // Each call blocks until all downloads for its list are done, so the three lists are
        // processed strictly one after another.
        downloadMissingTicketTemplates(mTicketPeer.getCurrentTickets(), intent);
        downloadMissingTicketTemplates(mTicketPeer.getFutureTickets(), intent);
        downloadMissingTicketTemplates(mTicketPeer.getExpiredTickets(), intent);

        LogCat.v(TAG, TAG + " finished. Required time: " + ((System.currentTimeMillis() - start_timestamp)) + "ms");
    }

    /**
     * Iterates threw given List of tickets. If it finds a ticket which
     * has no TicketTemplate attached it will be downloaded. Expired
     * templates are deleted.
     *
     * @param tickets the tickets to check
     * @throws Exception on failure
     */
    protected void downloadMissingTicketTemplates(LinkedList<BaseTicket> tickets, Intent intent) throws Exception {
        // A fresh pool per list; it is shut down and awaited at the end of this method.
        ExecutorService es = Executors.newFixedThreadPool(getThreadPoolSize());
        for (BaseTicket ticket : tickets) {
            // Only two cases act: no template and not expired queues a download; template present
            // and expired deletes it right here on the calling thread. Tickets with a valid
            // template, and expired tickets without one, are left alone.
            if (!ticket.hasTemplate() && !ServiceUtils.isTicketTemplateExpired(ticket, getApplicationContext())) {
                es.execute(new TicketTemplateTask(ticket, intent));
            } else if (ticket.hasTemplate() && ServiceUtils.isTicketTemplateExpired(ticket, getApplicationContext())) {
                LogCat.v(TAG, "Deleting TicketTemplate of TicketId " + ticket.getPurchaseId());
                TicketTemplatePeer adap = new TicketTemplatePeer(getApplicationContext(), mDatabaseProvider, ticket.getPurchaseId());
                adap.deleteTemplate();
            }
        }
        // shutdown accepts no new tasks and lets queued downloads run to the end; it does not
        // block, so the wait below holds this list until its downloads are done.
        es.shutdown();
        // Long.MAX_VALUE makes the wait practically unbounded and the boolean result is ignored;
        // an interrupt surfaces as an exception from this method.
        es.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    private int getThreadPoolSize() {
        // cpu count + 1
        int cpu_count = Runtime.getRuntime().availableProcessors();
        // One thread more than the processor count, e.g. 4 processors give 5 threads.
        return 1 * cpu_count + 1;
    }

    @Override
    protected Bundle doInCaseofException(Exception e, Bundle bundle) {
        // Attaches the request's server response to the error bundle when one is available, then
        // defers to the base handling.
        if (mTicketRequest != null && mTicketRequest.getResponse() != null) {
            bundle.putParcelable("response", mTicketRequest.getResponse());
        }
        return super.doInCaseofException(e, bundle);
    }

    @Override
    public void onDestroy() {
        // Clearing the static intent makes getResultReceiver return null and stop a no-op once the
        // service is gone.
        sIntent = null;
        super.onDestroy();
    }

    /**
     * Runs on a pool thread and uses the enclosing service's credentials, peer and result sending.
     */
    private class TicketTemplateTask implements Runnable {
        private BaseTicket mTicket;
        private Intent mIntent;

        public TicketTemplateTask(BaseTicket ticket, Intent intent) {
            mTicket = ticket;
            mIntent = intent;
        }

        @Override
        public void run() {
            try {
                LogCat.v(TAG, "Downloading TicketTemplate for Ticket " + mTicket.getTitle() +
                        " (ID: " + mTicket.getPurchaseId() + ")");
                TicketRequest request = TicketRequest.createForTicket(TicketDownloadService.this.getApplicationContext(),
                        mAuthenticationCredits, mTicketPeer, mTicket, true);
                // Sent before the request runs, so the receiver sees the download begin; it is
                // skipped if creating the request throws.
                sendResult(mIntent, BaseHttpService.ServiceResult.PROGRESS, getServiceResultBundle());
                request.execute();

            } catch (Exception e) {
                LogCat.e(TAG, "Downloading TicketTemplate FAILED for Ticket " + mTicket.getTitle() +
                        " (ID: " + mTicket.getPurchaseId() + ")! Msg: " + e.getMessage());
                // On any failure the ticket's loading flag is reset and saved so the stored ticket
                // is no longer marked as loading.
                mTicket.setLoading(false);
                mTicketPeer.save(mTicket);
            }

            // Sent after both success and failure, so every task ends with a progress result.
            sendResult(mIntent, BaseHttpService.ServiceResult.PROGRESS, getServiceResultBundle());
        }
    }

}
