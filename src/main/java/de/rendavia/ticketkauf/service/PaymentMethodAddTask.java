package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

/**
 * Class for adding a new payment method in the background.
 */
public class PaymentMethodAddTask extends AsyncTask<Void, Void, HttpResponseStatus> {

    private static final String logTag = PaymentMethodAddTask.class.getSimpleName();

    /**
     * True from construction until the result is delivered or the task is cancelled.
     */
    private boolean running;

    private PaymentMethodAddRequest request;

    private PaymentMethodAddResponse response;

    private Cookie cookie;

    private PaymentMethodAddListener listener;

    /**
     * Listener interface for informing about the result of the adding a payment method.
     */
    public interface PaymentMethodAddListener {

        /**
         * Is called when the request is finished. The result parameter contains the result of the request.
         *
         * @param result   {@link HttpResponseStatus} The result of the request, containing the HTTP status code and more.
         * @param response {@link PaymentMethodAddResponse} The parsed response.
         * @param cookie   {@link Cookie} Cookie of the server.
         */
        void onPaymentMethodAdded(HttpResponseStatus result, PaymentMethodAddResponse response, Cookie cookie);


    }

    /**
     * Constructor for adding a payment method.
     *
     * @param requestBody    {@link PaymentMethodAddRequestBody} Request body of the payment method to add.
     * @param listener       {@link PaymentMethodAddTask.PaymentMethodAddListener} Listener to process the result of the request.
     * @param authentication Authentication data of the customer.
     */
    public PaymentMethodAddTask(PaymentMethodAddRequestBody requestBody, String authentication, PaymentMethodAddListener listener) {
        super();
        LogCat.v("PaymentMethodRemoveRequestTask", "constructor");
        this.listener = listener;
        request = new PaymentMethodAddRequest(requestBody, authentication);
        running = true;
    }

    @Override
    protected HttpResponseStatus doInBackground(Void... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(HttpResponseStatus result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute for a cancelled task, so running is cleared here instead.
        this.running = false;
        super.onCancelled();
    }

    /**
     * Returns whether this task is running.
     *
     * @return boolean True, if this task is still running.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Sets the {@link Cookie} of the server.
     *
     * @param cookie {@link Cookie} Cookie of the server.
     */
    public void setCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Executes a request for adding a payment method.
     *
     * @return HttpResponseStatus Result of the request.
     */
    protected HttpResponseStatus executeRequest(Void... params) {
        HttpResponseStatus responseStatus = new HttpResponseStatus();
        responseStatus.setStatusCode(HttpResponseStatus.UNKNOWN_ERROR);

        try {
            // A cookie set with setCookie before execution is sent with the request.
            if (cookie != null) {
                request.setCookie(cookie);
            }
            request.execute();
            // After cancellation during execute, neither the cookie nor the response is taken from
            // the request.
            if (!isCancelled()) {
                if (request.getShopCookie() != null) {
                    // A cookie returned by the server replaces the one that was sent. Without one,
                    // the previous cookie is passed on to the listener.
                    cookie = request.getShopCookie();
                }

                // The body is parsed only for HTTP 200. For any other status the listener gets a
                // null response.
                if (request.getStatusCode() == HttpStatus.SC_OK) {
                    response = request.parseResponse();
                }
            }
        } catch (Exception ex) {
            LogCat.stackTrace(logTag, ex.getMessage(), ex);
        } finally {
            if (request != null) {
                // The returned status always comes from the request, even after an exception.
                responseStatus = request.getResponseStatus();
            }
        }

        return responseStatus;
    }

    /**
     * Informs the {@link PaymentMethodAddTask.PaymentMethodAddListener} about the status of the request.
     *
     * @param result {@link de.rendavia.ticketkauf.requestclient.HttpResponseStatus} The result of the request.
     */
    protected void deliverResult(HttpResponseStatus result) {
        // response may be null, and cookie may be the one set before execution.
        this.listener.onPaymentMethodAdded(result, response, cookie);
        super.onPostExecute(result);
        this.running = false;
    }
}
