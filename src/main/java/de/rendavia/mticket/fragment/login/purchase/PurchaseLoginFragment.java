package de.rendavia.mticket.fragment.login.purchase;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.helper.EosConstants;

import org.apache.http.HttpStatus;

/**
 * Login dialog shown during a purchase. After logging in, the message given on creation is
 * sent to the service.
 */
public class PurchaseLoginFragment extends LoginFragment implements EosInterfaces.OnUserAuthentificationRequiredListener,
    EosInterfaces.OnErrorOccuredListener {

    public static final String MESSAGE_KEY = "what";

    public static final String MESSAGE_OBJECT = "object";

    /**
     * Only msg.what and a Parcelable msg.obj go into the arguments. Any other obj type is dropped,
     * so getMessageObject() then returns null.
     */
    public static PurchaseLoginFragment newInstance(Message msg) {
        PurchaseLoginFragment fragment = new PurchaseLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_KEY, msg.what);
        if (msg.obj instanceof Parcelable) {
            bundle.putParcelable(MESSAGE_OBJECT, (Parcelable) msg.obj);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * @return returns the message key given, when the dialog was started.
     */
    protected int getMessageKey() {
        // -1 stands for "not given". Any negative key is logged as missing but is still returned
        // to the caller.
        int key = -1;
        if (hasArguments()) {
            key = getArguments().getInt(MESSAGE_KEY, -1);
        }
        if (key < 0) {
            LogCat.e(TAG, "No Argument MESSAGE_KEY found! You have to provide this argument here.");
        }
        return key;
    }

    /**
     * @return returns the message object given, when the dialog was started.
     *         can be null, if not set
     */
    protected Object getMessageObject() {
        // Null when there are no arguments or no Parcelable was stored by newInstance().
        return hasArguments() ? getArguments().getParcelable(MESSAGE_OBJECT) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // These listeners go on the shared service once the base view exists. onDestroy() hands
        // them back to the activity.
        mService.setOnProductValidityInfoAvailableListener(mActivity);
        mService.setOnUserAuthentificationRequiredListener(this);
        mService.setOnErrorOccuredListener(this);
        return view;
    }

    /**
     * Logs the user in with the login form input data
     * 
     * @param username
     *            the login string
     */
    @Override
    protected void doLogin(String username, String password, boolean rememberLogin) {
        Session.login(getActivity(), username, password, rememberLogin);
        // The stored request is sent only after Session.login(), so the service sends it with the
        // new credentials.
        mService.sendMessageToService(getMessageKey(), getMessageObject());
    }

    /**
     * Receives callback when the requested login failed
     */
    @Override
    public void onUserAuthentificationRequired() {

        LogCat.v(TAG, "onUserAuthentificationRequired() PurchaseLogin()");

        // enable form again
        enableAllButtons();
        mNavigationController.triggerProgressBar(false);

        // Runs the subclass hook before the dialog, so login state is reset before the user sees
        // the error.
        onUserAuthentificationWrong();

        // show alert dialog
        showErrorDialog(new HttpResponseStatus(HttpStatus.SC_UNAUTHORIZED));
    }

    @Override
    public void onDestroyView() {
        // cancel request, except for MSG_PERFORM_PRODUCT_PURCHASE
        if (getMessageKey() != EosConstants.MSG_PERFORM_PRODUCT_PURCHASE) {
            // Cancels the task under the same key that doLogin() sent, so leaving the screen drops
            // that pending request.
            mService.cancelTask(getMessageKey());
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Listeners are handed back only when a service is present.
        if (mService != null) {
            // unregister listener
            mService.setOnUserAuthentificationRequiredListener(mActivity);
            mService.setOnErrorOccuredListener(mActivity);
        }
        super.onDestroy();
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        enableAllButtons();

        // Any error ends the session, so the next attempt starts with a fresh login.
        Session.logout(getContext());
        mNavigationController.enableButton();
        mNavigationController.triggerProgressBar(false);

        final CustomErrorDialog customErrorDialog = new CustomErrorDialog(getActivity(), status);
        customErrorDialog.show();
    }

}
