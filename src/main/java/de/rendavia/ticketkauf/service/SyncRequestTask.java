package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.SyncTicketIdsRequest;

/**
 * Sends a sync request in the background.
 */
public class SyncRequestTask extends AsyncTask<Void, Void, HttpResponseStatus> {

    /**
     * Authentication data of the customer.
     */
    private String auth;

    /**
     * Listener that should be informed about the result.
     */
    private ResultListener listener;

    /**
     * Listener interface for informing about the result of the sync request.
     */
    public interface ResultListener {

        /**
         * Is called when the request is finished. The result parameter contains the result of the request.
         *
         * @param result The result of the request, containing the HTTP status code and more.
         */
        void onRequestFinished(HttpResponseStatus result);

    }

    /**
     * Constructor for sending a sync request.
     *
     * @param listener       {@link SyncRequestTask.ResultListener} Listener to process the result of the request.
     * @param authentication Authentication data of the customer.
     */
    public SyncRequestTask(SyncRequestTask.ResultListener listener,
                           String authentication) {
        // The listener is called from onPostExecute and must not be null.
        this.listener = listener;
        auth = authentication;
    }

    @Override
    protected HttpResponseStatus doInBackground(Void... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(HttpResponseStatus result) {
        deliverResult(result);
    }

    /**
     * Executes a sync request with the authentication data of a user.
     *
     * @return HttpResponseStatus Result of the sync request.
     */
    protected HttpResponseStatus executeRequest(Void... params) {
        HttpResponseStatus responseStatus = new HttpResponseStatus();
        responseStatus.setStatusCode(HttpResponseStatus.UNKNOWN_ERROR);

        // request is never null here, so the finally block always replaces the -1 default. The
        // listener receives the request's own status even when execute throws.
        SyncTicketIdsRequest request = new SyncTicketIdsRequest(auth);

        try {
            request.execute();
        } catch (Exception ex) {
            // Failures are only printed. The listener is still told through the returned status.
            ex.printStackTrace();
        } finally {
            if (request != null) {
                responseStatus = request.getResponseStatus();
            }
        }

        return responseStatus;
    }

    /**
     * Informs the {@link SyncRequestTask.ResultListener} about the status of the request.
     *
     * @param result {@link de.rendavia.ticketkauf.requestclient.HttpResponseStatus} The result of the request.
     */
    protected void deliverResult(HttpResponseStatus result) {
        // Runs on the main thread after doInBackground. A cancelled task never reaches this point,
        // because AsyncTask calls onCancelled instead.
        this.listener.onRequestFinished(result);
        super.onPostExecute(result);
    }
}
