/*
 * Hosts a web flow that ends when the browser reaches a given done URL. newInstance stores the
 * start and done URLs as arguments. onCreateView installs a BrowserInteractionWebViewClient that
 * watches for the done URL, then loads the start page. On completion, a registered
 * OnBrowserInteractionDoneListener is notified; with none set, the fragment pops the back stack.
 * Page titles replace the headline, which setNavigation first sets to the payment list text.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.EosWebViewClient;
import de.rentero.mobile.android.mvv.R;

public class BrowserInteractionFragment extends BaseWebFragment implements BrowserInteractionWebViewClient.OnBrowserInteractionFinishedListener, EosWebViewClient.OnTitleLoadListener {

    public static final String TAG = BrowserInteractionFragment.class.getSimpleName();
    public static final String DONE_URL = "done_url";
    /**
     * Optional; while null, finishing the flow pops the back stack instead.
     */
    private OnBrowserInteractionDoneListener mListener;

    public static BrowserInteractionFragment newInstance(String url, String done) {
        BrowserInteractionFragment f = new BrowserInteractionFragment();

        Bundle args = new Bundle();
        args.putString("redirect_url", url);
        args.putString(DONE_URL, done);
        f.setArguments(args);

        return f;
    }

    public interface OnBrowserInteractionDoneListener {
        public void onBrowserInteractionDone();
    }

    public void setOnBrowserInteractionDoneListener(OnBrowserInteractionDoneListener listener) {
        mListener = listener;
    }

    /**
     * Throws when the arguments or the key are absent, so a fragment built without newInstance
     * fails in onCreateView. A key present with a null value is returned as null.
     */
    private String getDoneUrl() {
        if(!hasArguments() || !getArguments().containsKey(DONE_URL)) {
            throw new RuntimeException("No Argument 'DONE_URL' found! You have to provide this argument here.");
        }

        return getArguments().getString(DONE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Stops any load already under way, so the start URL below loads with the watching client
        // in place.
        mWebView.stopLoading();

        // The done URL is read here, so a missing argument fails before anything loads.
        BrowserInteractionWebViewClient webClient = new BrowserInteractionWebViewClient(mActivity, getDoneUrl(), this);
        webClient.setOnTitleLoadListener(this);
        mWebView.setWebViewClient(webClient);

        mWebView.loadUrl(getUrl());

        return v;
    }

    @Override
    protected void setNavigation() {
        super.setNavigation();
        mNavigationController.setHeadline(getResources().getString(R.string.headline_payment_list));
    }

    @Override
    public void onBrowserInteractionFinished() {
        LogCat.v(TAG, "onBrowserInteractionFinished()");
        if(mListener != null) {
            mListener.onBrowserInteractionDone();
        } else {
            // Remove webfragment from stack
            mFragmentManager.popBackStack();
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onTitleLoad(String title) {
        // Unlike ViewInformationFragment, this sets the headline without checking visibility.
        mNavigationController.setHeadline(title);
    }

}
