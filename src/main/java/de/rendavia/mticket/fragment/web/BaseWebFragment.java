package de.rendavia.mticket.fragment.web;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.BaseFragment;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rentero.mobile.android.mvv.R;

import org.apache.http.cookie.Cookie;

/**
 * This class holds a WebView for different web site requirements.
 *
 */
public abstract class BaseWebFragment extends BaseFragment implements View.OnTouchListener, RenteroActivity.OnBackPressedListener {

    public static final String TAG = BaseWebFragment.class.getSimpleName();

    public static final String URL = "redirect_url";
    public static final String ZOOM_DENSITY = "zoom_density";
    public static final String ZOOM_ENABLED = "zoom_enabled";

    protected WebView mWebView;


    /**
     * Registered here and in onCreateView(), cleared in onDestroyView(). While registered, back
     * presses first walk the WebView history.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // register ourselves as local back pressed listener
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ProductPurchaseRequestBody buyRequestBody = null;
        ProductPriceRequestBody priceRequestBody = null;
        if (savedInstanceState != null) {
            buyRequestBody = savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG);
            priceRequestBody = savedInstanceState.getParcelable(ProductPriceRequestBody.TAG);
        }

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_view_web, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.rentero_webview);

        // register ourselves as local back pressed listener
        mActivity.setLocalOnBackPressedListener(this);

        String url = getUrl();
        LogCat.v(TAG, "url: " + url);

        // The cookie must be stored before loadUrl() so the first request carries the shop cookie.
        setCookie(url);
        configureWebView();
        mWebView.loadUrl(url);

        return rootView;
    }

    /**
     * Generates the CookieManager and stores the shop cookie.
     *
     * @param url the URL used to read the stored cookie back
     */
    protected void setCookie(String url) {
        Cookie shopCookie = mActivity.getShopCookie();
        if (shopCookie != null) {
            // create CookieSyncManager
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mActivity.getApplicationContext());
            // get CookieManager
            CookieManager cookieManager = CookieManager.getInstance();
            // Clears every stored WebView cookie, so only the shop cookie remains. When there is
            // no shop cookie, nothing is changed.
            cookieManager.removeAllCookie();

            // Together with the second pause this blocks the calling thread for 600 ms while the
            // view is created.
            SystemClock.sleep(300);

            // enable Cookies
            cookieManager.setAcceptCookie(true);

            // set Cookie
            String cookieString = shopCookie.getName() + "=" + shopCookie.getValue()
                    + "; domain=" + shopCookie.getDomain() + "; path=" + shopCookie.getPath();
            // Only the name and domain are logged, never the value. The stored string has the form
            // "n=v; domain=d; path=/".
            LogCat.v(TAG, "CookieManager store: " + shopCookie.getName() + " for domain " + shopCookie.getDomain());

            cookieManager.setCookie(shopCookie.getDomain(), cookieString);

            // sync cookies
            cookieSyncManager.getInstance().sync();

            SystemClock.sleep(300);

            // test get cookie
            String storedCookie = cookieManager.getCookie(url);
            // Reads the cookie back for the page URL and logs only whether one is present.
            LogCat.v(TAG, "Cookie-TEST: " + (storedCookie != null ? "cookie present" : "no cookie"));
        }

    }

    /**
     * Binds our custom web view client to the web view and sets the desired settings.
     */
    protected void configureWebView() {
        if (null != mWebView) {
            EosWebViewClient eosWebViewClient = new EosWebViewClient(mActivity);
            mWebView.setWebViewClient(eosWebViewClient);
            ProgressWebChromeClient webChromeClient = new ProgressWebChromeClient();
            mWebView.setWebChromeClient(webChromeClient);
            mWebView.setOnTouchListener(this);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.getSettings().setAppCacheEnabled(false);

            // Every page loaded in this view runs JavaScript.
            mWebView.getSettings().setJavaScriptEnabled(true);

            // enable zoom
            mWebView.getSettings().setBuiltInZoomControls(isZoomEnabled());
            mWebView.getSettings().setSupportZoom(isZoomEnabled());
            mWebView.getSettings().setUseWideViewPort(isZoomEnabled());
            mWebView.getSettings().setDefaultZoom(getZoomDensity());
        }
    }

    @Override
    protected void setNavigation() {
        mNavigationController.setHeadline("");
        mNavigationController.hideButtons();
    }

    /**
     * Can be overwritten by a subclass. Just return the demanded URL.
     *
     * @return the URL given as argument
     */
    protected String getUrl() {
        // Subclasses that don't override this must pass URL as an argument, or view creation
        // throws.
        if (!hasArguments() || !getArguments().containsKey(URL)) {
            throw new RuntimeException("No Argument 'URL' found! You have to provide this argument here.");
        }
        return getArguments().getString(URL);
    }

    /**
     * Retrieves the desired zoom density from the arguments or returns "MEDIUM" as default
     *
     * @return the desired zoom density
     */
    protected WebSettings.ZoomDensity getZoomDensity() {

        // try to parse zoom density parameter into selectable zoom value
        try {
            if (hasArguments() && getArguments().containsKey(ZOOM_DENSITY)) {
                // valueOf() accepts only the exact enum names FAR, MEDIUM or CLOSE. Any other or
                // null string throws and falls back to MEDIUM.
                return WebSettings.ZoomDensity.valueOf(getArguments().getString(ZOOM_DENSITY));
            }
            else {
                return WebSettings.ZoomDensity.MEDIUM;
            }
        } catch (Exception ex) {
            // never mind - no special zoom
        }
        return WebSettings.ZoomDensity.MEDIUM;
    }

    /**
     * Retrieves the desired zoom enabled flag from the arguments or returns true as default.
     * When "true", zoom will be enabled for this page.
     *
     * @return the desired zoom enabled flag
     */
    protected boolean isZoomEnabled() {
        if (hasArguments() && getArguments().containsKey(ZOOM_ENABLED)) {
            // An absent flag means zoom is enabled.
            return getArguments().getBoolean(ZOOM_ENABLED, true);
        }
        else {
            return true;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // fall through
            case MotionEvent.ACTION_UP:
                // Takes focus on touch if it lacks it. Returning false leaves the event to the
                // view's own handling.
                if (null != v && !(v.hasFocus())) {
                    v.requestFocus();
                }
                break;
            default:
                // nothing to do
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // stop WebView loading
        mWebView.stopLoading();
        mWebView.destroy();
        mWebView = null;

        // unregister ourselves as local back pressed listener
        mActivity.setLocalOnBackPressedListener(null);

        super.onDestroyView();
    }

    // handle back button events within the web fragment if possible
    @Override
    public boolean onBackPressed() {
        // Returns false when there is no history, so the activity handles the back press itself.
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Encapsulates the behavior to return the current loading progress to the NavigationController.
     */
    private class ProgressWebChromeClient extends WebChromeClient {

        /**
         * Shared across page loads. If progress never reports exactly 0, the time counts from the
         * previous start, or from 0 on the first load.
         */
        private long startTimestamp = 0;

        @Override
        public void onProgressChanged(WebView view, int progress) {

            LogCat.v(TAG, "progess: " + progress + "%");

            // Only the exact values 0 and 100 change the progress bar. Intermediate values are
            // only logged.
            switch (progress) {
                case 0:
                    // page loading started
                    mNavigationController.triggerProgressBar(true);
                    startTimestamp = System.currentTimeMillis();
                    break;
                case 100:
                    // page loading finished
                    mNavigationController.triggerProgressBar(false);
                    long requiredTime = System.currentTimeMillis() - startTimestamp;
                    LogCat.v(TAG, "loading finished. Required time: " + requiredTime + " ms");
                    break;
            }
        }
    }

}
