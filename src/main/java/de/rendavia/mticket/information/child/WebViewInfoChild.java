/*
 * Opens a URL in the app's own web view. The URL is fixed at construction: a value containing
 * "://" is kept as given, and any other value is treated as a path on the active backend. onAction
 * pushes a ViewInformationFragment with that URL and the information headline through
 * RenteroActivity's fragment manager.
 */
package de.rendavia.mticket.information.child;

import android.support.v4.app.Fragment;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

/**
 * This class is a {@link InfoChild InfoChild} which presents a web-view.
 *
 * With execution, a web-view is shown.
 *
 * @see InfoChild
 */
public class WebViewInfoChild extends InfoChild {

	private final String url;

    public WebViewInfoChild(int name, String url) {
        this(name, url, false);
    }

    public WebViewInfoChild(int name, int icon, String url) {
        this(name, icon, url, false);
    }

    public WebViewInfoChild(int name, String url, boolean requiresLogin) {
        this(name, 0, url, requiresLogin);
    }
  
    public WebViewInfoChild(int name, int icon, String url, boolean requiresLogin) {
        super(name, icon, requiresLogin);
        // No separator is inserted, so a relative url such as "/help" becomes protocol + host +
        // "/help" exactly as concatenated.
        if (url.contains("://")) {
            this.url = url;
        } else {
            // The backend is read once here, and url is final, so a later backend change does not
            // alter the address of an existing child.
            Backend backend = BackendManager.getActiveBackend();
            this.url = backend.getProtocol() + backend.getHost() + url;
        }
    }

	@Override
	public void onAction(Fragment fragment) {
		// The fragment must be pushed through RenteroActivity's fragment manager, so any other
		// host throws IllegalStateException.
		if (!(fragment.getActivity() instanceof RenteroActivity)) {
			throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
		}
		RenteroActivity renteroActivity = (RenteroActivity) fragment.getActivity();
		String headline = renteroActivity.getResources().getString(R.string.headline_information);
		Fragment f = ViewInformationFragment.newInstance(this.url, headline);
		renteroActivity.getEosFragmentManager().performFragmentTransaction(f, null, true, EosFragmentManager.KEY_WEBVIEW);
	}
	
}
