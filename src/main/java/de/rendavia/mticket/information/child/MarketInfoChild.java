package de.rendavia.mticket.information.child;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * This class is a {@link InfoChild InfoChild} which presents some application from app stores.
 *
 * With execution, an app store is shown.
 *
 * @see InfoChild
 */
public class MarketInfoChild extends InfoChild {

	private final String url;

    public MarketInfoChild(int name, String url) {
        this(name, url, false);
    }

    public MarketInfoChild(int name, int icon, String url) {
        this(name, icon, url, false);
    }

    public MarketInfoChild(int name, String url, boolean requiresLogin) {
        this(name, 0, url, requiresLogin);
    }

    public MarketInfoChild(int name, int icon, String url, boolean requiresLogin) {
        super(name, icon, requiresLogin);
        this.url = url;
    }

	@Override
	public void onAction(Fragment fragment) {
	    // Needs only the fragment's activity. Unlike the other children it does not require a
	    // RenteroActivity.
	    fragment.getActivity().startActivity(
	            new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
	}
	
}
