/*
 * Shows information pages while keeping the headline in step with them. The headline given to
 * newInstance appears first, then each loaded page's non-empty title replaces it while the
 * fragment is visible. An EosWebViewClient reports those titles back to this fragment.
 */
package de.rendavia.mticket.fragment.web.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

public class ViewInformationFragment extends BaseWebFragment implements EosWebViewClient.OnTitleLoadListener {

    public static final String TAG = ViewInformationFragment.class.getSimpleName();
    public static final String HEADLINE = "headline";
    
    public static ViewInformationFragment newInstance(String url, String headline) {
        ViewInformationFragment f = new ViewInformationFragment();

        Bundle args = new Bundle();
        // Same start-URL key that BrowserInteractionFragment uses.
        args.putString("redirect_url", url);
        args.putString(HEADLINE, headline);
        f.setArguments(args);

        return f;
    }
    
    public static ViewInformationFragment newInstance(String url) {
        // An empty headline shows as empty until a page title arrives.
        return newInstance(url, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        setHeadline();

        // Replaces the client on the WebView, so this must follow super.onCreateView, after which
        // mWebView is used.
        EosWebViewClient webClient = new EosWebViewClient(getContext());
        webClient.setOnTitleLoadListener(this);
        mWebView.setWebViewClient(webClient);

        return v;
    }

    private void setHeadline() {
        mNavigationController.setHeadline(getHeadline());
    }

    private String getHeadline() {
        String headline = "";

        // Falls back to "" when the arguments or the key are missing or the value is null, so
        // setHeadline never receives null.
        if(hasArguments() && getArguments().containsKey(HEADLINE) && getArguments().getString(HEADLINE) != null) {
            headline = getArguments().getString(HEADLINE);
        }

        return headline;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onTitleLoad(String headline) {
        // Titles that arrive while the fragment is not visible are ignored, leaving the shown
        // headline untouched.
        if(isVisible()) {
            LogCat.v(TAG, "onTitleLoad: " + headline);
            mNavigationController.setHeadline(headline);
        }
    }
}
