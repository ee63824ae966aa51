/*
 * Ends a web flow: when a page starts loading at the done URL, the load is stopped and the
 * listener is told once. Both URLs go through UriHelper.getPunyCodeUri before URI.equals compares
 * them. Every other page start, and any later arrival at the done URL, takes the normal
 * EosWebViewClient path.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

import java.net.URI;

public class BrowserInteractionWebViewClient extends EosWebViewClient {

    private static final String TAG = BrowserInteractionWebViewClient.class.getSimpleName();
    /**
     * Set on the first match and never reset, so the listener fires at most once per client.
     */
    private boolean done;
    private URI mDoneUri;
    private OnBrowserInteractionFinishedListener mDoneListener;

    public BrowserInteractionWebViewClient(Context context, String doneUrl, OnBrowserInteractionFinishedListener listener) {
        super(context);
        done = false;
        mDoneListener = listener;
        mDoneUri = UriHelper.getPunyCodeUri(doneUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        /*
         * If the current url equals the done-url, the interaction is finished and there is no need to load the page
         */
        URI currentUri = UriHelper.getPunyCodeUri(url);
        LogCat.v(TAG, "current URL: " + currentUri);
        LogCat.v(TAG, "done URL:" + mDoneUri);

        // URI.equals compares component by component, so a different path, query or trailing slash
        // does not match.
        if (mDoneUri.equals(currentUri) && (done == false)) {
            done = true; // notify only once
            // Stopping keeps the done page from being shown.
            view.stopLoading();
            // Called without a null check, so the constructor's listener must be non-null.
            mDoneListener.onBrowserInteractionFinished();
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    public interface OnBrowserInteractionFinishedListener {

        public void onBrowserInteractionFinished();
    }
}
