/*
 * Concrete login screen whose doLogin starts TicketSyncService with the fragment's result
 * receiver, so the outcome reaches BaseLoginFragment.onReceiveResult. On success it pops the back
 * stack after the base class logs the session in. After a native registration, onActivityResult
 * takes the new credentials from the intent extras and starts a login without the form. The sync
 * service is stopped when the view is destroyed.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rentero.mobile.android.mvv.R;

public class LoginFragment extends BaseLoginFragment {

    public static final String TAG = LoginFragment.class.getSimpleName();


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code or result goes to the superclass.
        if (requestCode == REQUEST_REGISTRATION && resultCode == Activity.RESULT_OK) {
            // Registration was successful.
            // Get the user account data and login.
            String username = data.getStringExtra("customerUsername");
            String pass = data.getStringExtra("customerPassword");
            // Logs in with remember set to false and calls doLogin directly. This skips onLogin,
            // so the buttons are not disabled here.
            Session.login(mActivity, username, pass, false);
            doLogin(username, pass, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserAuthentificationCorrect() {
        super.onUserAuthentificationCorrect();
        // Pops the back stack even when super skipped Session.login because the fragment was not
        // visible.
        mActivity.getEosFragmentManager().popBackStack();
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.fragment.login.BaseLoginFragment#doLogin(java.lang.String, java.lang.String, boolean)
     */
    @Override
    protected void doLogin(String username, String password, boolean rememberLogin) {
        // The arguments are ignored here; credentials are expected in Session already, stored by
        // onLogin or by onActivityResult.
        TicketSyncService.start(getActivity().getApplicationContext(), mResultReceiver);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.rendavia.mticket.fragment.BaseFragment#setNavigation()
     */
    @Override
    protected void setNavigation() {
        super.setNavigation();
        mNavigationController.setHeadline(mActivity.getResources().getString(
                R.string.headline_login));
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Super already puts the same two parcelables when visible, so these calls write the same
        // keys again.
        super.onSaveInstanceState(outState);
        if (this.isVisible()) {
            outState.putParcelable(ProductPurchaseRequestBody.TAG,
                    ProductPurchaseRequestBody.getInstance());
            outState.putParcelable(ProductPriceRequestBody.TAG, ProductPriceRequestBody.getInstance());
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the sync service started by doLogin before the base class's own teardown.
        TicketSyncService.stop(getContext());
        super.onDestroyView();
    }
}
