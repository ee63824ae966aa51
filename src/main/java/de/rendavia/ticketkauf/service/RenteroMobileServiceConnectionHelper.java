/*
 * Keeps one process-wide helper that binds RenteroMobileService and exchanges Android Messages
 * with it. Outgoing requests go through sendMessageToService, which attaches the stored login and
 * purchase-confirmation credentials from Preferences. It then either sends the request at once or,
 * while there is no connection, keeps it as the last message until MobileServiceConnection reports
 * the connection and replays it. Replies arrive on the helper's own Messenger, where
 * MessageHandler checks the what code and obj type before calling the matching listener.
 * unbindRenteroMobileService ends the binding, and free() drops the shared instance so the next
 * getInstance call builds and binds a fresh helper.
 */
package de.rendavia.ticketkauf.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Session;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.helper.EosConstants;

import java.lang.ref.WeakReference;

import org.apache.http.cookie.Cookie;

/**
 * Process-wide helper that binds RenteroMobileService through the application context, sends
 * requests to it as Messages with stored credentials attached, and routes the replies to
 * listeners. Each reply kind has one listener slot, and setting a new listener replaces the old
 * one.
 */
public class RenteroMobileServiceConnectionHelper {

    private final String TAG = RenteroMobileServiceConnectionHelper.class.getSimpleName();

    /**
     * The single shared helper. It is set only by getInstance and cleared only by free(), so a
     * call to getInstance after free() constructs and binds a new helper.
     */
    private static RenteroMobileServiceConnectionHelper mInstance = null;

    private Context mContext;
    /**
     * Copy of the most recent request, holding only its what and obj and not the credential
     * bundle. sendMessageToService sets it whether or not the send happened, so it doubles as the
     * queue for a request made before the service connected and as the source for
     * sendLastMessageAgainToService. Only one request is kept: two sends made before connecting
     * leave only the second one here.
     */
    private Message mLastMessage;

    /**
     * The helper's own Messenger, wrapping MessageHandler. It is registered with the service on
     * connect and used as replyTo for MSG_UNREGISTER, so all service replies come back through it.
     */
    private Messenger mMessenger;

    private ServiceConnection mMobileServiceConnection;
    private Messenger mMobileServiceMessenger;
    private RenteroMobileService mMobileServiceAccess;
    private RenteroMobileService.LocalBinder mMobileServiceBinder;
    /**
     * True when bindService accepted the bind request; unbindRenteroMobileService calls
     * unbindService only while this is true.
     */
    private boolean isMobileServiceBound;
    /**
     * True only between onServiceConnected and onServiceDisconnected. Sends and cancels go out
     * only while this is true and the service messenger is non-null.
     */
    private boolean isMobileServiceConnected;

    /**
     * Each listener field is one slot. Setting a new listener replaces the old one, and null
     * disables dispatch of that reply kind in MessageHandler.
     */
    private EosInterfaces.OnProductPriceAvailableListener mOnProductPriceAvailableListener;
    private EosInterfaces.OnProductValidityInfoAvailableListener mOnProductValidityInfoAvailableListener;
    private EosInterfaces.OnUserAuthentificationRequiredListener mOnUserAuthentificationRequiredListener;
    private EosInterfaces.OnUserAuthentificationWrongListener mOnUserAuthentificationWrongListener;
    private EosInterfaces.OnUserAuthentificationCorrectListener mOnUserAuthentificationCorrectListener;
    private EosInterfaces.OnUserAuthentificationConfirmationRequiredListener mOnUserAuthentificationConfirmationRequiredListener;
    private EosInterfaces.OnProductPurchaseInfoAvailableListener mOnProductPurchaseInfoAvailableListener;
    private EosInterfaces.OnErrorOccuredListener mOnErrorOccuredListener;
    private EosInterfaces.OnPaymentMethodEditListener mOnPaymentMethodEditListener;
    private EosInterfaces.OnPaymentMethodListListener mOnPaymentMethodListLisenter;

    /**
     * Only sets up local state and does not bind; connect() does that when called from
     * getInstance.
     */
    private RenteroMobileServiceConnectionHelper(Context context) {
        mMobileServiceConnection = new MobileServiceConnection();
        mMobileServiceMessenger = null;
        isMobileServiceBound = false;
        isMobileServiceConnected = false;
        mMessenger = new Messenger(new MessageHandler(this));
        mContext = context;
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected. Every other case gives false, including when there is no active network at all.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); // null, if no connection exists

        boolean networkOk = false;

        if (activeNetInfo != null) {
            if (activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
                networkOk = true;
            }
        }

        return networkOk;
    }

    /**
     * Without a network the login is skipped silently: no Session call happens and no listener is
     * informed.
     */
    public void login(String username, String password, Boolean stayLoggedIn) {
        if (checkNetworkConnection()) {
            Session.login(mContext, username, password, stayLoggedIn);
        }
    }

    public boolean isUserLoggedIn() {
        return Preferences.readBoolean(mContext, Preferences.PrefLabel.CUSTOMER_LOGGED_IN, false);
    }

    public String getUserName() {
        return Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_USERNAME, "");
    }

    public void logout() {
        Session.logout(mContext);
    }

    /**
     * Same network gate as login, but uses the separate purchase-confirmation credentials through
     * Session.loginPurchaseConfirm.
     */
    public void loginConfirmation(String username, String password, Boolean stayLoggedIn) {
        if (checkNetworkConnection()) {
            Session.loginPurchaseConfirm(mContext, username, password, stayLoggedIn);
        }
    }

    public void logoutFromConfirmLogin() {
        Session.logoutPurchaseConfirm(mContext);
    }

    public void saveServerTimeOffset(long serverTimeOffset) {
        Preferences.saveLong(mContext, Preferences.PrefLabel.SERVER_TIME_OFFSET, serverTimeOffset);
    }

    /**
     * Runs when the service reports wrong authentication. The credential string is built only when
     * both the stored username and password are non-empty, for example "u" and "p" give "u:p".
     * With no credentials stored, the user is asked to log in. With credentials stored, they are
     * taken as rejected: logout() is called and the wrong-auth listener is informed. The
     * login-required listener is used only when no wrong-auth listener is set.
     */
    public void checkAuthentication() {
        String username = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_USERNAME, "");
        String password = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PASSWORD, "");
        String stringAuth = "";

        if (username.length() > 0 && password.length() > 0) {
            stringAuth = username + ":" + password;
        }

        if (stringAuth.length() <= 0) {
            if (mOnUserAuthentificationRequiredListener != null) {
                mOnUserAuthentificationRequiredListener.onUserAuthentificationRequired();
            }
        } else {
            logout();
            if (mOnUserAuthentificationWrongListener != null) {
                mOnUserAuthentificationWrongListener.onUserAuthentificationWrong();
            } else if (mOnUserAuthentificationRequiredListener != null) {
                mOnUserAuthentificationRequiredListener.onUserAuthentificationRequired();
            }
        }
    }

    /**
     * Mirrors checkAuthentication for the purchase-confirmation credentials. It uses
     * logoutFromConfirmLogin and falls back to the confirmation-required listener.
     */
    public void checkConfirmationAuthentication() {
        String username = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_USERNAME, "");
        String password = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_PASSWORD, "");
        String stringAuth = "";

        if (username.length() > 0 && password.length() > 0) {
            stringAuth = username + ":" + password;
        }

        if (stringAuth.length() <= 0) {
            if (mOnUserAuthentificationConfirmationRequiredListener != null) {
                mOnUserAuthentificationConfirmationRequiredListener.onUserAuthentificationConfirmationRequired();
            }
        } else {
            logoutFromConfirmLogin();
            if (mOnUserAuthentificationWrongListener != null) {
                mOnUserAuthentificationWrongListener.onUserAuthentificationWrong();
            } else if (mOnUserAuthentificationConfirmationRequiredListener != null) {
                mOnUserAuthentificationConfirmationRequiredListener.onUserAuthentificationConfirmationRequired();
            }
        }
    }

    /**
     * Reads the cookie from the local service object, which is set in onServiceConnected.
     */
    public Cookie getShopCookie() {
        return mMobileServiceAccess.getShopCookie();
    }

    /**
     * Listener setters and getters only swap the slot field. MessageHandler reads the field
     * through the getter each time a reply arrives, so a replacement takes effect for the next
     * reply.
     */
    public void setOnProductPriceAvailableListener(EosInterfaces.OnProductPriceAvailableListener productPriceListener) {
        mOnProductPriceAvailableListener = productPriceListener;
    }

    public EosInterfaces.OnProductPriceAvailableListener getOnProductPriceAvailableListener() {
        return mOnProductPriceAvailableListener;
    }

    public void setOnProductValidityInfoAvailableListener(EosInterfaces.OnProductValidityInfoAvailableListener productValidityInfoListener) {
        mOnProductValidityInfoAvailableListener = productValidityInfoListener;
    }

    public EosInterfaces.OnProductValidityInfoAvailableListener getOnProductValidityInfoAvailableListener() {
        return mOnProductValidityInfoAvailableListener;
    }

    public void setOnUserAuthentificationRequiredListener(EosInterfaces.OnUserAuthentificationRequiredListener userAuthentificationRequiredListener) {
        mOnUserAuthentificationRequiredListener = userAuthentificationRequiredListener;
    }

    public EosInterfaces.OnUserAuthentificationRequiredListener getOnUserAuthentificationRequiredListener() {
        return mOnUserAuthentificationRequiredListener;
    }

    public void setOnUserAuthentificationWrongListener(EosInterfaces.OnUserAuthentificationWrongListener authentificationWrongListener) {
        mOnUserAuthentificationWrongListener = authentificationWrongListener;
    }

    public EosInterfaces.OnUserAuthentificationWrongListener getOnUserAuthentificationWrongListener() {
        return mOnUserAuthentificationWrongListener;
    }

    public void setOnUserAuthentificationCorrectListener(EosInterfaces.OnUserAuthentificationCorrectListener authentificationCorrectListener) {
        mOnUserAuthentificationCorrectListener = authentificationCorrectListener;
    }

    public EosInterfaces.OnUserAuthentificationCorrectListener getOnUserAuthentificationCorrectListener() {
        return mOnUserAuthentificationCorrectListener;
    }

    public void setOnUserAuthentificationConfirmationRequiredListener(EosInterfaces.OnUserAuthentificationConfirmationRequiredListener userAuthentificationConfirmationRequiredListener) {
        mOnUserAuthentificationConfirmationRequiredListener = userAuthentificationConfirmationRequiredListener;
    }

    public EosInterfaces.OnUserAuthentificationConfirmationRequiredListener getOnUserAuthentificationConfirmationRequiredListener() {
        return mOnUserAuthentificationConfirmationRequiredListener;
    }

    public void setOnProductPurchaseInfoAvailableListener(EosInterfaces.OnProductPurchaseInfoAvailableListener productPurchaseInfoListener) {
        mOnProductPurchaseInfoAvailableListener = productPurchaseInfoListener;
    }

    public EosInterfaces.OnProductPurchaseInfoAvailableListener getOnProductPurchaseInfoAvailableListener() {
        return mOnProductPurchaseInfoAvailableListener;
    }

    public void setOnErrorOccuredListener(EosInterfaces.OnErrorOccuredListener errorOccuredListener) {
        mOnErrorOccuredListener = errorOccuredListener;
    }

    public EosInterfaces.OnErrorOccuredListener getOnErrorOccuredListener() {
        return mOnErrorOccuredListener;
    }

    public void setOnPaymentMethodEditListener(EosInterfaces.OnPaymentMethodEditListener paymentMethodEditListener) {
        mOnPaymentMethodEditListener = paymentMethodEditListener;
    }

    public EosInterfaces.OnPaymentMethodEditListener getOnPaymentMethodEditListener() {
        return mOnPaymentMethodEditListener;
    }

    public void setOnPaymentMethodListListener(EosInterfaces.OnPaymentMethodListListener paymentMethodListListener) {
        mOnPaymentMethodListLisenter = paymentMethodListListener;
    }

    public EosInterfaces.OnPaymentMethodListListener getOnPaymentMethodListListener() {
        return mOnPaymentMethodListLisenter;
    }

    /**
     * Returns the shared helper instance, creating it and binding it to the RenteroMobileService if needed.
     * Each bind needs a corresponding unbind call (see {@link #unbindRenteroMobileService()}).
     *
     * @param context The context used for binding and preferences
     * @return The shared helper instance
     */
    public static RenteroMobileServiceConnectionHelper getInstance(Context context) {
        if (mInstance == null) {
            // connect() returns this, so the instance is stored only after the bind has been
            // requested.
            mInstance = new RenteroMobileServiceConnectionHelper(context).connect();
        }
        return mInstance;
    }

    /**
     * For a helper just built by getInstance, mMobileServiceAccess is still null, so the bind
     * branch runs. The initialize branch runs only when the service is running and a service
     * object is already held.
     */
    private RenteroMobileServiceConnectionHelper connect() {
        if (RenteroMobileService.isRunning() && mMobileServiceAccess != null) {
            if (!mMobileServiceAccess.isInitialized()) {
                mMobileServiceAccess.initialize();
            }
        } else {
            doRenteroMobileBindService();
        }

        return this;
    }

    public void doRenteroMobileBindService() {
        // Binding through the application context ties the connection to the process rather than
        // to one Activity. BIND_AUTO_CREATE starts the service when it is not already running.
        Intent renteroMobileServiceIntent = new Intent(mContext.getApplicationContext(), RenteroMobileService.class);
        // Records whether bindService accepted the request. unbindRenteroMobileService only
        // unbinds when this is true.
        isMobileServiceBound = mContext.getApplicationContext().bindService(renteroMobileServiceIntent, mMobileServiceConnection, Context.BIND_AUTO_CREATE);
        if (isMobileServiceBound) {
            LogCat.v(TAG, RenteroMobileService.class.getSimpleName() + " bound");
        } else {
            LogCat.v(TAG, RenteroMobileService.class.getSimpleName() + " not bound");
        }
    }

    /**
     * Order matters. The client is deregistered while the connection is still open, then the
     * service is unbound, then free() drops the instance. With the local binder the helper
     * deregisters directly. Otherwise it sends MSG_UNREGISTER with this helper's Messenger as replyTo.
     */
    public void unbindRenteroMobileService() {
        if (isMobileServiceConnected) {
            if (mMobileServiceAccess != null) {
                // With the local service object, the client is removed by a direct call. The
                // Messenger branch covers a connection where only the messenger is available.
                mMobileServiceAccess.unregisterClient();
            } else {
                if (mMobileServiceMessenger != null) {
                    try {
                        Message msg = Message.obtain(null, EosConstants.MSG_UNREGISTER);
                        msg.replyTo = mMessenger;
                        mMobileServiceMessenger.send(msg);
                    } catch (RemoteException ex) {
                        LogCat.e(TAG, "Exeception in unbindRenteroMobileService(): " + ex.getMessage());
                    }
                }
            }
        }
        if (isMobileServiceBound) {
            try {
                mContext.getApplicationContext().unbindService(mMobileServiceConnection);
                LogCat.v(TAG, RenteroMobileService.class.getSimpleName() + " unbound");
                // The flag is cleared only after unbindService succeeds. If it throws, the flag
                // stays true and the error is only logged.
                isMobileServiceBound = false;
            } catch (Exception ex) {
                LogCat.e(TAG, "Exeception in unbindRenteroMobileService(): " + ex.getMessage());
            }
        }
        // free() runs whether or not the unbind succeeded. It may also log the user out, depending
        // on the stay-logged-in preference.
        free();
    }


    /**
     * Replays a request queued while disconnected. The field is cleared before sending, and
     * sendMessageToService then stores the request again as the last message, so
     * sendLastMessageAgainToService can still repeat it.
     */
    private void doServiceConnectedLogic() {
        if (mLastMessage != null) {
            Message queued = mLastMessage;
            mLastMessage = null;
            sendMessageToService(queued);
        }
    }

    public void sendMessageToService(int what) {
        Message msg = Message.obtain(null, what);
        sendMessageToService(msg);
    }

    /**
     * obj travels unchanged to the service and is also kept in mLastMessage for replay.
     */
    public void sendMessageToService(int what, Object obj) {
        Message msg = Message.obtain(null, what, obj);
        sendMessageToService(msg);
    }

    /**
     * Builds a fresh Message from the stored what and obj. sendMessageToService then adds a new
     * credential bundle read from Preferences at resend time, so credentials changed since the
     * first send are used.
     */
    public void sendLastMessageAgainToService() {
        if (mLastMessage != null) {
            Message msg = Message.obtain(null, mLastMessage.what, mLastMessage.obj);
            sendMessageToService(msg);
        }
    }

    public Message getLastMessage() {
        return mLastMessage;
    }

    /**
     * Fresh credentials are read from Preferences on every send rather than cached in the helper.
     */
    private void sendMessageToService(Message msg) {
        Bundle bundle = new Bundle();
        String username = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_USERNAME, "");
        String password = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PASSWORD, "");

        // Both parts must be non-empty. Otherwise an empty string is sent, so the "Authentication"
        // key is always present in the bundle.
        if (username.length() > 0 && password.length() > 0) {
            bundle.putString("Authentication", username + ":" + password);
        } else {
            bundle.putString("Authentication", "");
        }

        username = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_USERNAME, "");
        password = Preferences.readString(mContext, Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_PASSWORD, "");

        // The purchase-confirmation credentials use the same rule under the
        // "ConfirmationAuthentication" key.
        if (username.length() > 0 && password.length() > 0) {
            bundle.putString("ConfirmationAuthentication", username + ":" + password);
        } else {
            bundle.putString("ConfirmationAuthentication", "");
        }

        msg.setData(bundle);

        if (isMobileServiceConnected && mMobileServiceMessenger != null) {
            try {
                mMobileServiceMessenger.send(msg);
            } catch (RemoteException ex) {
                LogCat.e(TAG, "Exception in sendMessageToService(): " + ex.getMessage());
            } finally {
                // The copy is kept in finally, so even a failed send leaves the request available
                // for sendLastMessageAgainToService.
                mLastMessage = Message.obtain(null, msg.what, msg.obj);
            }
        } else {
            // Not connected yet: the request is only stored. onServiceConnected sends it through
            // doServiceConnectedLogic once the binding completes.
            mLastMessage = Message.obtain(null, msg.what, msg.obj);
        }
    }

    /**
     * A cancel request carries only what and a "cancel" flag, with no credentials. It is not
     * stored in mLastMessage, so while disconnected it is dropped rather than queued.
     */
    public void cancelTask(int what) {
        Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancel", true);
        msg.setData(bundle);

        if (isMobileServiceConnected && mMobileServiceMessenger != null) {
            try {
                mMobileServiceMessenger.send(msg);
            } catch (RemoteException ex) {
                LogCat.e(TAG, "Exception in cancelTask(): " + ex.getMessage());
            }
        }
    }

    /**
     * Logs out unless the user chose to stay logged in. It then drops the static instance; this
     * object's own fields and binding flags are left as they are.
     */
    public void free() {
        Boolean stayLoggedIn = Preferences.readBoolean(mContext, Preferences.PrefLabel.CUSTOMER_STAY_LOGGED_IN, false);

        if (!stayLoggedIn) {
            logout();
        }

        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * Receives the bind result from the system and connects the helper to the service.
     */
    public class MobileServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works because the service hands out a LocalBinder, which
            // gives both direct access to the service and its Messenger.
            mMobileServiceBinder = (RenteroMobileService.LocalBinder) service;
            mMobileServiceAccess = mMobileServiceBinder.getService();
            mMobileServiceMessenger = mMobileServiceBinder.getMessenger();
            // The flag is set before doServiceConnectedLogic runs. Otherwise the replayed request
            // would be stored again instead of sent.
            isMobileServiceConnected = true;

            // Registering mMessenger is what lets the service send replies that reach
            // MessageHandler.
            mMobileServiceAccess.registerClient(mMessenger);

            LogCat.v(TAG, RenteroMobileService.class.getSimpleName() + " connected");

            doServiceConnectedLogic();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogCat.v(TAG, RenteroMobileService.class.getSimpleName() + " disconnected");
            // Only the messenger and the flag are cleared; mMobileServiceAccess is kept. Later
            // sends are stored in mLastMessage until a new connection arrives.
            isMobileServiceConnected = false;
            mMobileServiceMessenger = null;
        }
    }

    // Dispatches the service's reply messages to the registered listeners
    static class MessageHandler extends Handler {
        /**
         * The weak reference keeps the Handler from holding the helper alive after free() drops
         * the static reference.
         */
        private final WeakReference<RenteroMobileServiceConnectionHelper> helperRef;

        MessageHandler(RenteroMobileServiceConnectionHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            RenteroMobileServiceConnectionHelper helper = helperRef.get();
            // Once the helper has been collected, replies are ignored.
            if (helper == null) {
                return;
            }
            // Each reply is forwarded only when its listener slot is set and obj has the expected
            // type. Otherwise it is dropped without notice.
            switch (msg.what) {
                case EosConstants.MSG_PRODUCT_PRICE_AVAILABLE:
                    if (helper.getOnProductPriceAvailableListener() != null) {
                        if (msg.obj instanceof ProductPriceResponse) {
                            helper.getOnProductPriceAvailableListener().onProductPriceAvailable((ProductPriceResponse) msg.obj);
                        }
                    }
                    break;

                case EosConstants.MSG_PRODUCT_VALIDITY_INFO_AVAILABLE:
                    if (helper.getOnProductValidityInfoAvailableListener() != null) {
                        // Validity info arrives as a ProductPriceResponse, the same type used for
                        // price replies.
                        if (msg.obj instanceof ProductPriceResponse) {
                            helper.getOnProductValidityInfoAvailableListener().onProductValidityInfoAvailable((ProductPriceResponse) msg.obj);
                        }
                    }
                    break;

                case EosConstants.MSG_WRONG_AUTH_DETECTED:
                    // The reply carries no data; the stored credentials decide which listener is
                    // called.
                    helper.checkAuthentication();
                    break;

                case EosConstants.MSG_LOGGED_IN:
                    if (helper.getOnUserAuthentificationCorrectListener() != null) {
                        helper.getOnUserAuthentificationCorrectListener().onUserAuthentificationCorrect();
                    }
                    break;

                case EosConstants.MSG_WRONG_CONFIRM_AUTH_DETECTED:
                    helper.checkConfirmationAuthentication();
                    break;

                case EosConstants.MSG_PRODUCT_PURCHASE_INFO_AVAILABLE:
                    if (helper.getOnProductPurchaseInfoAvailableListener() != null) {
                        if (msg.obj instanceof ProductPurchaseResponse) {
                            // The shop cookie is read from the service at dispatch time and passed
                            // along with the purchase response.
                            helper.getOnProductPurchaseInfoAvailableListener().OnProductPurchaseInfoAvailable((ProductPurchaseResponse) msg.obj, helper.getShopCookie());
                        }
                    }
                    break;

                case EosConstants.MSG_PAYMENT_METHOD_LIST_INFO_AVAILABLE:
                    if (helper.getOnPaymentMethodListListener() != null) {
                        if (msg.obj instanceof PaymentMethodListResponse) {
                            helper.getOnPaymentMethodListListener().onPaymentListAvailable((PaymentMethodListResponse) msg.obj);
                        }
                    }
                    break;

                case EosConstants.MSG_PAYMENT_METHOD_ADD_INFO_AVAILABLE:
                    if (helper.getOnPaymentMethodEditListener() != null) {
                        if (msg.obj instanceof PaymentMethodAddResponse) {
                            // The add result also carries the current shop cookie read from the
                            // service.
                            helper.getOnPaymentMethodEditListener().onPaymentAddInfoAvailable((PaymentMethodAddResponse) msg.obj, helper.getShopCookie());
                        }
                    }
                    break;

                case EosConstants.MSG_PAYMENT_METHOD_SET_DEFAULT_INFO_AVAILABLE:
                    // Set-default and remove replies share the edit listener with add and are told
                    // apart by which callback is called.
                    if (helper.getOnPaymentMethodEditListener() != null) {
                        if (msg.obj instanceof Payment) {
                            helper.getOnPaymentMethodEditListener().onPaymentSetDefaultInfoAvailable((Payment) msg.obj);
                        }
                    }
                    break;

                case EosConstants.MSG_PAYMENT_METHOD_REMOVE_INFO_AVAILABLE:
                    if (helper.getOnPaymentMethodEditListener() != null) {
                        if (msg.obj instanceof Payment) {
                            helper.getOnPaymentMethodEditListener().onPaymentRemoveInfoAvailable((Payment) msg.obj);
                        }
                    }
                    break;

                case EosConstants.MSG_ERROR_OCCURRED:
                    if (helper.getOnErrorOccuredListener() != null) {
                        HttpResponseStatus responseStatus = null;
                        // Any obj that is not an HttpResponseStatus, including null, is reported
                        // as an UNKNOWN_ERROR status, so the listener always gets a status object.
                        if (msg.obj instanceof HttpResponseStatus) {
                            responseStatus = (HttpResponseStatus) msg.obj;
                        } else {
                            responseStatus = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
                        }
                        helper.getOnErrorOccuredListener().onErrorOccured(responseStatus);
                    }
                    break;

                default:
                    // Codes not listed above fall through to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    }

}
