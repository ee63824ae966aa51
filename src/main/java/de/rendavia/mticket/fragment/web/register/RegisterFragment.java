/*
 * Shows the backend's registration page in the base web view and watches it through
 * RegisterWebViewClient. That client calls back onRegistrationFinished once a page with the
 * backend's registration-done path starts loading. The callback stores the reported username in
 * preferences and pops this fragment off the back stack, returning to the screen that opened it.
 */
package de.rendavia.mticket.fragment.web.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

/**
 * Container for Registration
 */
public class RegisterFragment extends BaseWebFragment implements RegisterWebViewClient.OnRegistrationFinishedListener {

    /**
     * Log tag
     */
    public static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * @return RegisterFragment instance
     */
    public static RegisterFragment newInstance() {
        RegisterFragment f = new RegisterFragment();
        Bundle args = new Bundle();
        // RegisterWebViewClient compares each started page against this same registration URL, so
        // the first page load is never mistaken for the done page.
        args.putString("redirect_url", BackendManager.getActiveBackend().getWebviewRegistrationUrl());
        args.putBoolean("zoom_enabled", false);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView so it replaces whatever client the base class configured;
        // this fragment is passed in as the listener.
        mWebView.setWebViewClient(new RegisterWebViewClient(mActivity, this));
        return v;
    }

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.fragment.web.BaseWebFragment#setNavigation()
     */
    @Override
    protected void setNavigation() {
        super.setNavigation();
        mNavigationController.setHeadline(mActivity.getResources().getString(R.string.headline_register));
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.fragment.web.register.RegisterWebViewClient.OnRegistrationFinishedListener#onRegistrationFinished(java.lang.String)
     */
    @Override
    public void onRegistrationFinished(String username) {
        LogCat.v(TAG, "Webview registration finished sucessfull. username: " + username);
        // Hides the progress bar. An empty username arrives here when the done URL carried none,
        // and it is saved as it is.
        mNavigationController.triggerProgressBar(false);

        // save username to shared preferences
        Preferences.saveString(this.getContext(), Preferences.PrefLabel.CUSTOMER_USERNAME, username);

        /* pop back stack */
        mFragmentManager.popBackStack();

    }

}
