/*
 * Runs the password-only login that confirms a purchase: the view locks the username, hides the
 * register and unregistered-buy buttons and focuses the password field. A tap on the login button
 * or the keyboard action 101 checks both fields, marks the session as confirmed, sends the stored
 * message to the service and flags the purchase as in progress. The service then answers through
 * the listener callbacks. Validity info goes on to the summary fragment, while a wrong
 * confirmation or any error re-enables the form, hides the progress UI, clears login state and
 * shows an error dialog. onDestroy hands the listeners back to the activity.
 */
package de.rendavia.mticket.fragment.login.purchase.confirm;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.login.purchase.PurchaseLoginFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rentero.mobile.android.mvv.R;

import org.apache.http.HttpStatus;

import java.util.Locale;

/**
 * Login asking for the password to confirm a purchase. The username is fixed,
 * only the password can be entered.
 */
public class PurchaseConfirmationLoginFragment extends PurchaseLoginFragment implements
    EosInterfaces.OnUserAuthentificationConfirmationRequiredListener,
    EosInterfaces.OnProductValidityInfoAvailableListener {

    /**
     * Builds the same arguments as the parent factory, since static factories are not inherited
     * and this one must return the subclass; a non-Parcelable msg.obj is dropped, so
     * getMessageObject() later yields null.
     */
    public static PurchaseConfirmationLoginFragment newInstance(Message msg) {
        PurchaseConfirmationLoginFragment fragment = new PurchaseConfirmationLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_KEY, msg.what);
        if (msg.obj instanceof Parcelable) {
            bundle.putParcelable(MESSAGE_OBJECT, (Parcelable) msg.obj);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent registers this fragment for authentication and error callbacks and the
        // activity for validity info; only the confirmation listener is added here, and doLogin
        // later takes over the validity listener.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mEditTextUsername.setEnabled(false);
        hideRegisterButtons();
        hideBuyUnregisteredButton();
        EosViewUtils.setKeyboardFocus(mEditTextPassword);
        mService.setOnUserAuthentificationConfirmationRequiredListener(this);
        return view;
    }

    /**
     * The id 101 must match the check in onEditorAction, otherwise the keyboard action would not
     * trigger a purchase.
     */
    @Override
    protected void configureVirtualKeyboard() {
        // custom IME action 101 triggers the buy button
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_buy_short),
            101);
        mEditTextPassword.setOnEditorActionListener(this);
    }

    @Override
    protected void configureLoginButton() {
        super.configureLoginButton();
        // With a payment step still to come the button only says confirm; otherwise the total
        // price, formatted for the default locale, is put into the "buy for" text.
        boolean additional_step_follows = ProductPurchaseRequestBody.getInstance().hasPaymentAdditionalStep();
        String price = ProductPurchaseRequestBody.getInstance().getTotalPriceAsString(Locale.getDefault());

        if (additional_step_follows) {
            // "Confirm"
            mButtonLogin.setText(mActivity.getString(R.string.login_btn_confirm));
        }
        else {
            // "Buy for 3.50 EUR"
            mButtonLogin.setText(String.format(mActivity.getString(R.string.login_btn_buy_for), price));
        }
    }

    @Override
    protected void configureCheckbox() {
        super.configureCheckbox();
        // CUSTOMER_STAY_LOGGED_IN defaults to true, so the checkbox shows unless that is turned
        // off; INVISIBLE keeps its layout space.
        mCheckboxStayLoggedIn.setText(mActivity.getResources().getString(R.string.login_confirm_chk_stay));

        // only show checkbox in case if stay logged in is supported
        if (!Preferences.readBoolean(getContext(), Preferences.PrefLabel.CUSTOMER_STAY_LOGGED_IN, true)) {
            mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);

        }
        else if (Preferences.readBoolean(getContext(), Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, false)) { // read old value
            // The last stored confirm choice, default false, sets the initial check state.
            mCheckboxStayLoggedIn.setChecked(true);

        }
        else {
            mCheckboxStayLoggedIn.setChecked(false);
        }
    }

    /**
     * Logs the user in with the login form input data
     *
     * @param username the login string
     */
    @Override
    protected void doLogin(String username, String password, boolean rememberLogin) {
        // Set before the message goes out, so the validity response from this request reaches
        // onProductValidityInfoAvailable here rather than the activity.
        mService.setOnProductValidityInfoAvailableListener(this);

        // start login
        Session.loginPurchaseConfirm(mActivity, username, password, rememberLogin);
        // The key is -1 when no argument was set; the parent getter logs that case.
        mService.sendMessageToService(getMessageKey(), getMessageObject());

        // mark the purchase as in progress
        Preferences.saveBoolean(getContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, true);
    }

    @Override
    protected void setNavigation() {
        super.setNavigation();
        mNavigationController.setHeadline(mActivity.getResources().getString(R.string.headline_confirm));
    }

    /**
     * Hook called by the parent's onUserAuthentificationRequired and by the confirmation callback
     * below, so a failed login never leaves the confirmed state set.
     */
    @Override
    public void onUserAuthentificationWrong() {
        // reset the confirmed login state
        Preferences.saveBoolean(getActivity().getApplicationContext(), Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN, false);
    }

    /**
     * Undoes what onClick set up: re-enables the button, hides both progress indicators and clears
     * the in-progress flag, since no purchase took place.
     */
    @Override
    public void onUserAuthentificationConfirmationRequired() {
        enableLoginButton();
        mNavigationController.triggerProgressBar(false);
        mActivity.triggerPurchaseDialog(false);

        onUserAuthentificationWrong();

        Preferences.saveBoolean(getContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);

        String title = getActivity().getResources().getString(R.string.error_wrong_confirm_auth_title);
        String message = getActivity().getResources().getString(R.string.error_wrong_confirm_auth);

        final CustomErrorDialog customErrorDialog = new CustomErrorDialog(getActivity(), title, message);
        customErrorDialog.show();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
        boolean handled = false;
        // The action is consumed even while the button is disabled, so pressing it during a
        // running request does not start a second login.
        if (id == 101) {
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        String username = mEditTextUsername.getText().toString();
        String password = mEditTextPassword.getText().toString();
        final boolean stayLoggedIn = mCheckboxStayLoggedIn.isChecked();

        // Only the first empty field gets an error per tap; the username is checked before the
        // password.
        if (username.length() <= 0) {
            mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));
        }
        else if (password.length() <= 0) {
            mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
        }
        else {
            Session.loginPurchaseConfirm(getContext(), username, password, stayLoggedIn);

            // Disabled before the request is sent so repeated taps cannot resend it; the
            // confirmation and error callbacks enable it again.
            disableLoginButton();

            doLogin(username, password, stayLoggedIn);

            mActivity.triggerPurchaseDialog(true);

            hideVirtualKeyboard();
        }
    }

    @Override
    public void onProductValidityInfoAvailable(ProductPriceResponse priceResponse) {
        LogCat.v(TAG, "onProductValidityInfoAvailable");
        mActivity.triggerPurchaseDialog(false);

        // pass the response on to the summary fragment
        SummaryFragment sumFrag = mActivity.getEosFragmentManager().getSummaryFragment();
        // The response is handled by the summary fragment; without it the flow cannot continue, so
        // all fragments are removed and the purchase must start over.
        if (sumFrag != null) {
            sumFrag.onProductValidityInfoAvailable(priceResponse);
        }
        else {
            LogCat.w(TAG, SummaryFragment.TAG + " not in backStack. Buy process needs to start all over again");
            // there should be a summary dialog available. clear the stack and start all over again
            mActivity.getEosFragmentManager().removeFragments();
        }
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        // remove the confirmed login state again
        Session.logoutPurchaseConfirm(getContext());
        enableLoginButton();
        mNavigationController.enableButton();
        mNavigationController.triggerProgressBar(false);
        mActivity.triggerPurchaseDialog(false);

        // A 401 gets the same wrong-password dialog as onUserAuthentificationConfirmationRequired;
        // any other status shows the generic dialog for that status.
        if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            String title = getActivity().getResources().getString(R.string.error_wrong_confirm_auth_title);
            String message = getActivity().getResources().getString(R.string.error_wrong_confirm_auth);

            new CustomErrorDialog(getActivity(), title, message).show();
        }
        else {
            final CustomErrorDialog customErrorDialog = new CustomErrorDialog(getActivity(), status);
            customErrorDialog.show();
        }

        // The in-progress flag is cleared only when the service utilities report an unacknowledged
        // purchase attempt; otherwise it stays set.
        if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getContext())) {
            Preferences.saveBoolean(getActivity(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);
        }
    }

    @Override
    public void onDestroy() {

        // Returns the confirmation and validity listeners to the activity before the parent
        // restores the others.
        mService.setOnUserAuthentificationConfirmationRequiredListener(mActivity);
        // These two must be reset here because the parent's onDestroy only restores the
        // authentication and error listeners.
        mService.setOnProductValidityInfoAvailableListener(mActivity);

        super.onDestroy();
    }
}
