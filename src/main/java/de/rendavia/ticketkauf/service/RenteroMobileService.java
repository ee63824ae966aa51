/*
 * Runs as an Android service that takes login, price, validation, purchase and payment-method
 * requests as messages and answers each with a result message to one registered client Messenger.
 * Requests arrive at IncomingHandler, are copied by postMessage onto a ServiceHandler on a
 * background HandlerThread, and there start an AsyncTask per request. The tasks report back
 * through the listener methods, which check the HTTP status, notify the client and drop the task
 * from runningTasks. The cookie and the last price response are shared across requests. A purchase
 * needs a transaction key taken from an earlier price or validation result, so price or validation
 * must come first.
 */
package de.rendavia.ticketkauf.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.RequestClient;
import de.rendavia.ticketkauf.helper.EosConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

/**
 * Implements every task callback interface itself, so each task reports straight into this
 * instance and all results update the same fields.
 */
public class RenteroMobileService extends Service
        implements SyncRequestTask.ResultListener, PaymentMethodAddTask.PaymentMethodAddListener, PaymentMethodListRequestTask.PaymentMethodListCallback,
        PaymentMethodRemoveRequestTask.PaymentMethodRemoveCallback, PaymentMethodSetDefaultRequestTask.PaymentMethodSetDefaultCallback, ProductPriceRequestTask.ProductPriceCallback,
        ProductPurchaseRequestTask.ProductPurchaseCallback {

    private final String logTag = RenteroMobileService.class.getSimpleName();

    /**
     * Static, so it reflects only whether some instance has passed onCreate and not yet onDestroy.
     * It is read by both isServiceAlive and isRunning.
     */
    private static boolean serviceAlive;

    /**
     * Only one client is kept. registerClient replaces it, and unregisterClient or MSG_UNREGISTER
     * clears it. While it is null, every notification is dropped silently.
     */
    private Messenger clientMessenger;
    /**
     * Built in a field initializer with a Handler that is given no Looper, so it binds to the
     * looper of the thread that constructs the service. It is the Messenger returned by
     * LocalBinder.getMessenger.
     */
    private final Messenger serviceMessenger = new Messenger(new IncomingHandler(this));

    private Context appContext;

    /**
     * Every started task is added here. A cancel call or the task's result callback removes it,
     * and onDestroy cancels whatever is still listed.
     */
    private List<AsyncTask<Void, Void, HttpResponseStatus>> runningTasks;

    /**
     * Each of these fields holds the latest task of its kind. Start methods overwrite it, cancel
     * methods use it to find what to stop, and result callbacks set it back to null.
     */
    private SyncRequestTask syncTask;
    private ProductPriceRequestTask priceTask;
    private ProductPriceRequestTask validationTask;
    private ProductPurchaseRequestTask purchaseTask;
    private PaymentMethodListRequestTask paymentMethodListTask;
    private PaymentMethodAddTask paymentMethodAddTask;
    private PaymentMethodRemoveRequestTask paymentMethodRemoveTask;
    private PaymentMethodSetDefaultRequestTask paymentMethodSetDefaultTask;

    /**
     * priceResponse changes only on a successful non-null price result. lastPriceResponse takes
     * every price result, including null, and serves as the cache for validation and for the
     * purchase transaction key.
     */
    private ProductPriceResponse priceResponse;
    private ProductPriceResponse lastPriceResponse;
    private ProductPurchaseResponse purchaseResponse;
    private List<ProductPriceRequestBody> priceRequestBodies;
    private long timestamp;

    /**
     * Both are replaced together by startServiceThread and set to null by stopServiceThread. They
     * are read by enqueueMessage, which may run on another thread.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    /**
     * Guards startServiceThread and stopServiceThread, so a second call to either does nothing
     * until the other has run.
     */
    private boolean running;
    /**
     * Each price, purchase and add-payment-method result overwrites this with the cookie its task
     * returns, even when the status is a failure. The add, authenticated price, validation and
     * purchase tasks are given it, and MSG_CLEAR resets it.
     */
    private Cookie cookie;

    public static boolean isServiceAlive() {
        return serviceAlive;
    }


    /**
     * Returns true for HTTP 200; otherwise notifies the client about the authentication or network error.
     */
    private boolean checkStatus(HttpResponseStatus status, boolean purchase) {
        boolean success = false;
        // Connectivity is checked before the status code. When offline, every response is reported
        // as MSG_ERROR_OCCURRED with NETWORK_NO_INTERNET, whatever the server returned.
        if (isNetworkAvailable()) {
            if (status.getStatusCode() == HttpResponseStatus.OK) {
                success = true;
            } else if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                // The purchase flag only chooses which 401 message goes out. For example, a 401
                // from a purchase gives MSG_WRONG_CONFIRM_AUTH_DETECTED, a 401 from any other
                // request gives MSG_WRONG_AUTH_DETECTED, and a 500 gives MSG_ERROR_OCCURRED
                // carrying the status object.
                if (purchase) {
                    notifyClient(EosConstants.MSG_WRONG_CONFIRM_AUTH_DETECTED);
                } else {
                    notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
                }
            } else {
                notifyClient(EosConstants.MSG_ERROR_OCCURRED, status);
            }
        } else {
            notifyClient(EosConstants.MSG_ERROR_OCCURRED, new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_INTERNET));
        }
        return success;
    }

    /**
     * Task fields and running tasks are left untouched. With lastPriceResponse gone, the next
     * purchase finds no transaction key and runs a validation first.
     */
    private void clearResults() {
        LogCat.v(logTag, "clear()");
        priceResponse = null;
        purchaseResponse = null;
        lastPriceResponse = null;
        cookie = null;
    }

    /**
     * Unlike the other start methods, this one checks no auth and cancels no earlier task. The
     * result arrives in onRequestFinished.
     */
    private void startSyncRequest(final String auth) {
        syncTask = new SyncRequestTask(this, auth);
        runningTasks.add(syncTask);
        syncTask.execute();
    }

    private void startPaymentMethodListRequest(final String auth) {
        LogCat.v(logTag, "doPaymentMethodListRequest");
        // A null or empty auth is answered at once with MSG_WRONG_AUTH_DETECTED, and no task is
        // created.
        if (auth == null || auth.length() <= 0) {
            notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
            return;
        }

        // Any list request still in flight is cancelled first, so only the newest list result can
        // reach the client.
        cancelPaymentMethodListRequest();
        paymentMethodListTask = new PaymentMethodListRequestTask(auth, this);
        runningTasks.add(paymentMethodListTask);
        paymentMethodListTask.execute();
    }

    private void cancelPaymentMethodListRequest() {
        LogCat.v(logTag, "cancelPaymentMethodListRequest");
        // A task that has already finished is left alone. Its own callback takes care of removing
        // it from the list and clearing the field.
        if (paymentMethodListTask != null && paymentMethodListTask.isRunning()) {
            paymentMethodListTask.cancel(true);
            runningTasks.remove(paymentMethodListTask);
            LogCat.v(logTag, "cancelPaymentMethodListRequest was CANCELED");
        }
    }

    private void startPaymentMethodAddRequest(final PaymentMethodAddRequestBody requestBody, final String auth) {
        LogCat.v(logTag, "doPaymentMethodAddRequest");
        if (auth == null || auth.length() <= 0) {
            notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
            return;
        }

        // An earlier add task is not cancelled; the field just points to the new one. The cookie
        // is attached only when an earlier result has supplied one.
        paymentMethodAddTask = new PaymentMethodAddTask(requestBody, auth, this);
        if (cookie != null) {
            paymentMethodAddTask.setCookie(cookie);
        }
        runningTasks.add(paymentMethodAddTask);
        paymentMethodAddTask.execute();
    }

    private void cancelPaymentMethodAddRequest() {
        LogCat.v(logTag, "cancelPaymentMethodAddRequest");
        if (paymentMethodAddTask != null && paymentMethodAddTask.isRunning()) {
            paymentMethodAddTask.cancel(true);
            runningTasks.remove(paymentMethodAddTask);
            LogCat.v(logTag, "cancelPaymentMethodAddRequest was CANCELED");
        }
    }

    private void startPaymentMethodRemoveRequest(final Payment payment, final String auth) {
        LogCat.v(logTag, "doPaymentMethodRemoveRequest");
        if (auth == null || auth.length() <= 0) {
            notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
            return;
        }

        // As with add, an earlier remove task is neither cancelled nor checked. The payment object
        // is passed through and sent back in onPaymentMethodRemoved.
        paymentMethodRemoveTask = new PaymentMethodRemoveRequestTask(payment, auth, this);
        runningTasks.add(paymentMethodRemoveTask);
        paymentMethodRemoveTask.execute();
    }

    private void cancelPaymentMethodRemoveRequest() {
        LogCat.v(logTag, "cancelPaymentMethodRemoveRequest()");
        if (paymentMethodRemoveTask != null && paymentMethodRemoveTask.isRunning()) {
            paymentMethodRemoveTask.cancel(true);
            runningTasks.remove(paymentMethodRemoveTask);
            LogCat.v(logTag, "cancelPaymentMethodRemoveRequest() was CANCELED");
        }
    }

    private void startPaymentMethodSetDefaultRequest(final Payment payment, final String auth) {
        LogCat.v(logTag, "doPaymentMethodSetDefaultRequest");
        if (auth == null || auth.length() <= 0) {
            notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
            return;
        }

        // The payment passed here comes back unchanged in onPaymentMethodDefaultSet and is
        // forwarded to the client.
        paymentMethodSetDefaultTask = new PaymentMethodSetDefaultRequestTask(payment, auth, this);
        runningTasks.add(paymentMethodSetDefaultTask);
        paymentMethodSetDefaultTask.execute();
    }

    private void cancelPaymentMethodSetDefaultRequest() {
        LogCat.v(logTag, "cancelPaymentMethodSetDefaultRequest()");
        if (paymentMethodSetDefaultTask != null && paymentMethodSetDefaultTask.isRunning()) {
            paymentMethodSetDefaultTask.cancel(true);
            runningTasks.remove(paymentMethodSetDefaultTask);
            LogCat.v(logTag, "cancelPaymentMethodSetDefaultRequest() was CANCELED");
        }
    }

    private void startProductPriceRequest(final ProductPriceRequestBody prodPriceReqBody, final String auth, final boolean authenticated) {
        // Clearing the cache first means a validation or purchase sent while this request is
        // pending sees no cached response. It therefore cannot reuse a transaction key from an
        // older price.
        lastPriceResponse = null;
        cancelProductPriceRequest();
        priceTask = new ProductPriceRequestTask(prodPriceReqBody, this);
        // Authentication and cookie are set only for the authenticated request. The other passes an empty auth with
        // authenticated false, so that request goes without credentials.
        if (authenticated && auth != null && auth.length() > 0) {
            priceTask.setAuth(auth);
            priceTask.setCookie(cookie);
        }
        runningTasks.add(priceTask);
        priceTask.execute();
    }

    private void cancelProductPriceRequest() {
        LogCat.v(logTag, "cancelProductPriceRequest()");
        if (priceTask != null && priceTask.isRunning()) {
            priceTask.cancel(true);
            runningTasks.remove(priceTask);
            LogCat.v(logTag, "cancelProductPriceRequest() was CANCELED");
        }
    }

    /**
     * Example: if the cache holds validation errors, they are resent even with no auth. If auth is
     * present and the cache lists payment methods, the cache is resent. With auth but no usable
     * cache, an authenticated price request runs. With no auth, MSG_WRONG_AUTH_DETECTED is sent.
     */
    private void startProductValidationRequest(final ProductPriceRequestBody prodPriceReqBody, final String auth) {
        LogCat.v(logTag, "doProductValidationRequest");
        // A cached response with validation errors, or one that already lists payment methods, is
        // sent back as validity info with no network call. Only otherwise is a new authenticated price
        // request made.
        if (lastPriceResponse != null && lastPriceResponse.hasValidationErrors()) {
            LogCat.v(logTag, "doProductValidationRequest: hasValidationErrors");
            notifyClient(EosConstants.MSG_PRODUCT_VALIDITY_INFO_AVAILABLE, lastPriceResponse);
        } else if (auth != null && auth.length() > 0) {
            if (lastPriceResponse != null && lastPriceResponse.hasPaymentMethods()) {
                LogCat.v(logTag, "doProductValidationRequest: NO errors, logged in, NO PriceRequestTask");
                notifyClient(EosConstants.MSG_PRODUCT_VALIDITY_INFO_AVAILABLE, lastPriceResponse);
            } else {
                cancelProductValidationRequest();
                // The cached transaction key is carried into the new request body. The cache is
                // then cleared, so a purchase arriving before the result finds no key and triggers
                // validation again instead of using a stale response.
                if (lastPriceResponse != null && lastPriceResponse.getTransactionKey() != null) {
                    prodPriceReqBody.setTransactionKey(lastPriceResponse.getTransactionKey());
                }
                lastPriceResponse = null;
                LogCat.v(logTag, "doProductValidationRequest: executing PriceRequestTask");
                validationTask = new ProductPriceRequestTask(prodPriceReqBody, this, auth, true);
                validationTask.setCookie(cookie);
                runningTasks.add(validationTask);
                validationTask.execute();
            }
        } else {
            LogCat.v(logTag, "doProductValidationRequest: NOT logged in");
            notifyClient(EosConstants.MSG_WRONG_AUTH_DETECTED);
        }
    }

    private void cancelProductValidationRequest() {
        LogCat.v(logTag, "cancelProductValidationRequest()");
        if (validationTask != null && validationTask.isRunning()) {
            validationTask.cancel(true);
            runningTasks.remove(validationTask);
            LogCat.v(logTag, "cancelProductValidationRequest() was CANCELED");
        }
    }

    private void startProductPurchaseRequest(final ProductPurchaseRequestBody prodPurchaseReqBody, final String auth) {
        // The auth here is the confirmation auth that ServiceHandler reads from the
        // ConfirmationAuthentication key, not the ordinary Authentication key.
        if (auth != null && auth.length() > 0) {
            // A purchase needs the transaction key from the most recent price or validation
            // response. Without one, a validation is run for the first price body (index 0), and
            // the client must send the purchase again after MSG_PRODUCT_VALIDITY_INFO_AVAILABLE.
            if (lastPriceResponse != null && lastPriceResponse.getTransactionKey() != null) {
                prodPurchaseReqBody.setTransactionKey(lastPriceResponse.getTransactionKey());
                purchaseTask = new ProductPurchaseRequestTask(appContext, prodPurchaseReqBody, this, auth, cookie);
                runningTasks.add(purchaseTask);
                purchaseTask.execute();
            } else {
                LogCat.w(logTag, "doProductPurchaseRequest(): noProductValidationResponse available or TransactionKey is null. ProductValidationRequest is send again.");
                // The fallback takes the first price body of the purchase request, so a purchase
                // body without one at index 0 cannot start the validation.
                startProductValidationRequest(prodPurchaseReqBody.getProductPriceRequestBody(0), auth);
            }
        } else {
            notifyClient(EosConstants.MSG_WRONG_CONFIRM_AUTH_DETECTED);
        }
    }

    /**
     * Returns the same static flag as isServiceAlive. The worker thread's own state is reported by
     * isInitialized.
     */
    public static boolean isRunning() {
        return serviceAlive;
    }

    public boolean isInitialized() {
        return running;
    }

    /**
     * Does nothing if the worker thread is already running, because startServiceThread checks the
     * running flag.
     */
    public void initialize() {
        startServiceThread();
    }

    public ProductPriceResponse getPriceResponse() {
        return priceResponse;
    }

    public ProductPurchaseResponse getPurchaseResponse() {
        return purchaseResponse;
    }

    public List<ProductPriceRequestBody> getPriceRequestBodies() {
        return priceRequestBodies;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Cookie getShopCookie() {
        return cookie;
    }

    public void registerClient(final Messenger messenger) {
        this.clientMessenger = messenger;
    }

    public void unregisterClient() {
        this.clientMessenger = null;
    }

    public void startServiceThread() {
        if (!running) {
            final ServiceThread serviceThread = new ServiceThread();
            // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
            // handler can be built right after start.
            serviceThread.start();
            looper = serviceThread.getLooper();
            serviceHandler = new ServiceHandler(this, looper);
            running = true;
        }
    }

    public void stopServiceThread() {
        if (running) {
            // Looper.quit drops messages still queued, so requests posted but not yet handled are
            // lost. A later enqueueMessage starts a fresh thread.
            looper.quit();
            looper = null;
            serviceHandler = null;
            running = false;
        }
    }

    /**
     * Returns false when there is no active network at all, and also when one exists but is not
     * both available and connected.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder is made per bind, but every binder returns this same instance and the same
        // serviceMessenger.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogCat.v(logTag, "Service Created");
        // runningTasks is created only here, so the start and cancel methods depend on onCreate
        // having run before any message is handled.
        appContext = getApplicationContext();

        // Requests add and cancel on the service thread, results remove on the main thread.
        runningTasks = Collections.synchronizedList(new ArrayList<AsyncTask<Void, Void, HttpResponseStatus>>());

        serviceAlive = true;
        startServiceThread();
    }

    @Override
    public void onDestroy() {
        LogCat.v(logTag, "Service Destroyed");
        // Iterating a synchronizedList has to hold its lock by hand; without the lock, a result
        // callback removing a task could break the loop.
        synchronized (runningTasks) {
            for (AsyncTask<Void, Void, HttpResponseStatus> task : runningTasks) {
                task.cancel(true);
            }
        }
        // The worker thread is stopped after the tasks are cancelled, and only then is the static
        // flag cleared.
        stopServiceThread();
        serviceAlive = false;
        super.onDestroy();
    }

    private void postMessage(final int msgWhat, final Object obj, final Bundle bundle) {
        // The message is built with no target and gets the incoming message's Bundle as its data,
        // so ServiceHandler reads the same Authentication, ConfirmationAuthentication and cancel
        // keys.
        final Message msg = Message.obtain(null, msgWhat, obj);
        msg.setData(bundle);
        enqueueMessage(msg);
    }

    /**
     * A request arriving after stopServiceThread restarts the worker thread instead of failing on
     * a null handler.
     */
    private void enqueueMessage(final Message msg) {
        if (!running) {
            startServiceThread();
        }

        serviceHandler.sendMessage(msg);
    }


    private void notifyClient(int msgWhat) {
        final Message msg = Message.obtain(null, msgWhat);
        sendToClient(msg);
    }

    /**
     * The payload may be a response object, a status, a Payment, or the string of -1 used when a
     * successful status carries no body.
     */
    private void notifyClient(int msgWhat, Object msgObject) {
        final Message msg = Message.obtain(null, msgWhat, msgObject);
        sendToClient(msg);
    }

    /**
     * Without a registered client the message is discarded. A RemoteException is only printed, and
     * the message is neither retried nor queued.
     */
    private void sendToClient(Message msg) {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProductPriceResult(final Cookie authCookie, final HttpResponseStatus status, final ProductPriceResponse prodPrice, final boolean isValidationRequest) {
        // The cookie is taken before the status check, so even a failed or unauthorized result
        // replaces it.
        cookie = authCookie;
        if (checkStatus(status, false)) {
            if (prodPrice != null) {
                priceResponse = prodPrice;
                if (isValidationRequest) {
                    notifyClient(EosConstants.MSG_PRODUCT_VALIDITY_INFO_AVAILABLE, prodPrice);
                } else {
                    notifyClient(EosConstants.MSG_PRODUCT_PRICE_AVAILABLE, prodPrice);
                }
            } else {
                // A successful status with no parsed body is reported as MSG_ERROR_OCCURRED
                // carrying the string of -1 instead of a status object.
                notifyClient(EosConstants.MSG_ERROR_OCCURRED, String.valueOf(-1));
            }
        }
        // A price result arrives for either the plain price task or the validation task. The flag
        // tells which one delivered it, and its reference is cleared only if it is still listed.
        if (!isValidationRequest && priceTask != null && runningTasks.remove(priceTask)) {
            priceTask = null;
        } else if (isValidationRequest && validationTask != null && runningTasks.remove(validationTask)) {
            validationTask = null;
        }
        // Set whatever the outcome, so a failed request leaves a null cache. The next validation
        // or purchase then issues a fresh request instead of reusing an older result.
        lastPriceResponse = prodPrice;
        RequestClient.cleanUp();
    }

    @Override
    public void onProductPurchaseResult(final HttpResponseStatus status, final ProductPurchaseResponse prodPurchase, final Cookie authCookie) {
        cookie = authCookie;
        // The purchase flag is true, so a 401 here is reported as a wrong confirmation auth.
        if (checkStatus(status, true)) {
            if (prodPurchase != null) {
                purchaseResponse = prodPurchase;
                notifyClient(EosConstants.MSG_PRODUCT_PURCHASE_INFO_AVAILABLE, prodPurchase);
            } else {
                notifyClient(EosConstants.MSG_ERROR_OCCURRED, String.valueOf(-1));
            }
        }
        // The purchase field is cleared unconditionally; purchases have no cancel path that could
        // have removed it first.
        runningTasks.remove(purchaseTask);
        purchaseTask = null;
        RequestClient.cleanUp();
    }

    @Override
    public void onRequestFinished(final HttpResponseStatus status) {
        // Login is confirmed only by this message; the service stores nothing from the sync result
        // itself.
        if (checkStatus(status, false)) {
            // MSG_LOGGED_IN is sent only on success. Failures were already reported by checkStatus.
            notifyClient(EosConstants.MSG_LOGGED_IN);
        }
        runningTasks.remove(syncTask);
        syncTask = null;
        RequestClient.cleanUp();
    }

    @Override
    public void onPaymentMethodListResult(final HttpResponseStatus status, final PaymentMethodListResponse paymentList) {
        LogCat.v(logTag, "onPaymentMethodListRequestComplete");
        if (checkStatus(status, false)) {
            // The list is forwarded as the task returned it, and may be null on a successful
            // status.
            notifyClient(EosConstants.MSG_PAYMENT_METHOD_LIST_INFO_AVAILABLE, paymentList);
        }
        runningTasks.remove(paymentMethodListTask);
        paymentMethodListTask = null;
        RequestClient.cleanUp();
    }

    @Override
    public void onPaymentMethodAdded(HttpResponseStatus status, PaymentMethodAddResponse response, Cookie authCookie) {
        // The add result is the only payment-method callback that replaces the shared cookie,
        // which later price, validation and purchase tasks reuse.
        this.cookie = authCookie;
        LogCat.v(logTag, "onPaymentMethodAddRequestComplete");
        if (checkStatus(status, false)) {
            notifyClient(EosConstants.MSG_PAYMENT_METHOD_ADD_INFO_AVAILABLE, response);
        }
        runningTasks.remove(paymentMethodAddTask);
        paymentMethodAddTask = null;
        RequestClient.cleanUp();
    }

    @Override
    public void onPaymentMethodRemoved(HttpResponseStatus status, Payment payment) {
        LogCat.v(logTag, "onPaymentMethodRemoveRequestComplete");
        if (checkStatus(status, false)) {
            // The client gets back the same Payment that was sent with the request, not data from
            // the server.
            notifyClient(EosConstants.MSG_PAYMENT_METHOD_REMOVE_INFO_AVAILABLE, payment);
        }
        runningTasks.remove(paymentMethodRemoveTask);
        paymentMethodRemoveTask = null;
        RequestClient.cleanUp();
    }

    @Override
    public void onPaymentMethodDefaultSet(HttpResponseStatus status, Payment payment) {
        LogCat.v(logTag, "onPaymentMethodSetDefaultRequestComplete");
        if (checkStatus(status, false)) {
            // As with remove, the echoed Payment identifies which method the client asked to make
            // the default.
            notifyClient(EosConstants.MSG_PAYMENT_METHOD_SET_DEFAULT_INFO_AVAILABLE, payment);
        }
        runningTasks.remove(paymentMethodSetDefaultTask);
        paymentMethodSetDefaultTask = null;
        RequestClient.cleanUp();
    }


    /**
     * Handles requests on the background worker thread. A WeakReference keeps queued messages from
     * holding the service in memory. A request whose data has cancel set to true stops the
     * matching task instead of starting one.
     */
    static class ServiceHandler extends Handler {
        private final WeakReference<RenteroMobileService> serviceRef;

        public ServiceHandler(final RenteroMobileService mService, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<RenteroMobileService>(mService);
        }

        @Override
        public void handleMessage(final Message msg) {
            RenteroMobileService service = serviceRef.get();

            switch (msg.what) {
                case EosConstants.MSG_NEW_LOG_IN:
                    service.startSyncRequest(msg.getData().getString("Authentication"));
                    break;

                case EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITHOUT_AUTHENTICATION:
                    if (isCancelMessage(msg)) {
                        service.cancelProductPriceRequest();
                    } else {
                        // The unauthenticated variant passes an empty auth and false, so
                        // startProductPriceRequest sets neither auth nor cookie on the task.
                        service.startProductPriceRequest((ProductPriceRequestBody) msg.obj, "", false);
                    }
                    break;

                case EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITH_AUTHENTICATION:
                    if (isCancelMessage(msg)) {
                        service.cancelProductPriceRequest();
                    } else {
                        service.startProductPriceRequest((ProductPriceRequestBody) msg.obj, msg.getData().getString("Authentication"), true);
                    }
                    break;

                case EosConstants.MSG_PERFORM_PRODUCT_VALIDATION:
                    if (isCancelMessage(msg)) {
                        service.cancelProductValidationRequest();
                    } else {
                        service.startProductValidationRequest((ProductPriceRequestBody) msg.obj, msg.getData().getString("Authentication"));
                    }
                    break;

                case EosConstants.MSG_PERFORM_PRODUCT_PURCHASE:
                    // Purchase has no cancel branch, so a cancel flag on this message still starts
                    // a purchase.
                    service.startProductPurchaseRequest((ProductPurchaseRequestBody) msg.obj, msg.getData().getString("ConfirmationAuthentication"));
                    break;

                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_LIST_REQUEST:
                    if (isCancelMessage(msg)) {
                        service.cancelPaymentMethodListRequest();
                    } else {
                        service.startPaymentMethodListRequest(msg.getData().getString("Authentication"));
                    }
                    break;

                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_ADD_REQUEST:
                    if (isCancelMessage(msg)) {
                        service.cancelPaymentMethodAddRequest();
                    } else {
                        service.startPaymentMethodAddRequest((PaymentMethodAddRequestBody) msg.obj, msg.getData().getString("Authentication"));
                    }
                    break;

                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_REMOVE_REQUEST:
                    if (isCancelMessage(msg)) {
                        service.cancelPaymentMethodRemoveRequest();
                    } else {
                        service.startPaymentMethodRemoveRequest((Payment) msg.obj, msg.getData().getString("Authentication"));
                    }
                    break;

                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_SET_DEFAULT_REQUEST:
                    if (isCancelMessage(msg)) {
                        service.cancelPaymentMethodSetDefaultRequest();
                    } else {
                        service.startPaymentMethodSetDefaultRequest((Payment) msg.obj, msg.getData().getString("Authentication"));
                    }
                    break;

                case EosConstants.MSG_CLEAR:
                    service.clearResults();
                    break;

                case EosConstants.MSG_PERFORM_CUSTOMER_DATA_REQUEST:
                    // Accepted and ignored; it exists so the forwarded message is not passed to
                    // the default branch.
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

        private boolean isCancelMessage(final Message msg) {
            // A missing cancel key counts as a start request, as does a cancel key set to false.
            return msg.getData().containsKey("cancel") && msg.getData().getBoolean("cancel");
        }
    }

    /**
     * Receives client messages on the looper of the thread that built the service. Unregistering
     * is handled here directly, while every request is copied onto the worker thread's queue.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<RenteroMobileService> serviceRef;

        IncomingHandler(final RenteroMobileService service) {
            serviceRef = new WeakReference<RenteroMobileService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            RenteroMobileService service = serviceRef.get();
            switch (msg.what) {
                case EosConstants.MSG_UNREGISTER: {
                    // Clearing the client here means results from tasks still running are dropped
                    // instead of sent.
                    service.clientMessenger = null;
                    break;
                }

                // requests are forwarded to the service's worker thread
                case EosConstants.MSG_NEW_LOG_IN:
                case EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITHOUT_AUTHENTICATION:
                case EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITH_AUTHENTICATION:
                case EosConstants.MSG_PERFORM_PRODUCT_VALIDATION:
                case EosConstants.MSG_PERFORM_PRODUCT_PURCHASE:
                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_ADD_REQUEST:
                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_REMOVE_REQUEST:
                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_LIST_REQUEST:
                case EosConstants.MSG_PERFORM_PAYMENT_METHOD_SET_DEFAULT_REQUEST:
                case EosConstants.MSG_CLEAR:
                // A customer data request does nothing on the worker thread. Forwarding it only restarts the
                // worker thread through enqueueMessage if it was stopped.
                case EosConstants.MSG_PERFORM_CUSTOMER_DATA_REQUEST:
                    service.postMessage(msg.what, msg.obj, msg.getData());
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Clients in the same process can call the service's public methods directly through
     * getService, or send request messages through getMessenger.
     */
    public class LocalBinder extends Binder {

        public RenteroMobileService getService() {
            //Return this instance of the service so clients can call public methods
            return RenteroMobileService.this;
        }

        public Messenger getMessenger() {
            //Return this instance of messenger so clients can send a message to the service
            return serviceMessenger;
        }
    }

    /**
     * The worker thread whose looper runs ServiceHandler. The no-argument constructor fixes the
     * thread name and passes priority 10 on to HandlerThread.
     */
    private class ServiceThread extends HandlerThread {
        public ServiceThread() {
            this("Rentero Thread", 10);
        }

        public ServiceThread(String name) {
            super(name);
        }

        public ServiceThread(String name, int priority) {
            super(name, priority);
        }
    }


}
