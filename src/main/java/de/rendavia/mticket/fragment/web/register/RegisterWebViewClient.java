package de.rendavia.mticket.fragment.web.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.EosWebViewClient;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.net.MalformedURLException;

/**
 * This {@link EosWebViewClient} handles the registration process within a webview.<br>
 * Behaviour:<br>
 * <ul>
 * <li>Check if the url that should be loaded is the url that will be called after the registration is finished</li>
 * <li>If so than stop loading and call registered listener method with the username</li>
 * </ul>
 */
public class RegisterWebViewClient extends EosWebViewClient {

    public static String TAG = RegisterWebViewClient.class.getSimpleName();

    /**
     * A listener has to be registered to handle the finished registration process
     */
    private OnRegistrationFinishedListener mDoneListener;

    /**
     * ensures that the done url will be handled only once.
     */
    private boolean doneUrlAlreadyCalled = false;

    /**
     * @param context
     * @param doneListener listener notified when the registration is finished
     */
    public RegisterWebViewClient(Context context, OnRegistrationFinishedListener doneListener) {
        super(context);
        this.mDoneListener = doneListener;
    }

    /*
     * (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        // Page starts for the exact initial registration URL are ignored. Every other URL,
        // including the start URL with a different query, is tested against the done path until
        // the first match. After that match, later page starts are not examined.
        if (!doneUrlAlreadyCalled && !url.equals(BackendManager.getActiveBackend().getWebviewRegistrationUrl())) {
            /*
             * The webview's url is not the initial registration url any more. Check whether it is the done url;
             * this is only handled the first time, so {@link RegisterWebViewClient#doneUrlAlreadyCalled} is set.
             */
            try {
                /*
                 * Check if url is valid done url, throws RegistrationDoneUrlParser.UnknownRegistrationDoneUrlException
                 * if not.
                 */
                RegistrationDoneUrlParser urlParser = new RegistrationDoneUrlParser(url);
                // This is set before the listener runs, so a second page start for the done URL,
                // such as a redirect, does not report completion again.
                doneUrlAlreadyCalled = true;
                /*
                 * Stop loading the done url manually.
                 */
                webview.stopLoading();

                /*
                 * Extract username from url query parameters
                 */
                String username = urlParser.getUsername();
                // The done page has already been stopped, so the listener receives control with
                // nothing rendered from it.
                mDoneListener.onRegistrationFinished(username);
            } catch (RegistrationDoneUrlParser.UsernameNotFoundInUrlException e) {
                /*
                 * Thrown if the parsed url does not contain a username. The registration is finished
                 * nevertheless, so the listener is called with an empty username.
                 */
                LogCat.v(TAG, e.getMessage());
                // The URL matched the done path, so completion is still reported, with an empty
                // username.
                mDoneListener.onRegistrationFinished("");
            } catch (RegistrationDoneUrlParser.UnknownRegistrationDoneUrlException e) {
                // Any other page inside the registration flow ends up here, and it keeps loading
                // normally.
                LogCat.v(TAG, e.getMessage());
            } catch (MalformedURLException e) {
                // An unparsable URL is only logged, and the page keeps loading.
                e.printStackTrace();
            }
        }
    }

    /**
     * Provides a callback method for the finished registration process.
     */
    public interface OnRegistrationFinishedListener {

        /**
         * @param username the Username which was submitted by the registration process within the webview.
         */
        public void onRegistrationFinished(String username);
    }

}
