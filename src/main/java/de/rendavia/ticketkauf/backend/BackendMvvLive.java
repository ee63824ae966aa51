package de.rendavia.ticketkauf.backend;

import de.rentero.mobile.android.mvv.R;

/**
 * Built-in backend "MVV" (named in BuildInfo.BACKENDS).
 */
public class BackendMvvLive extends Backend {

    public BackendMvvLive() {
        super("MVV", "MVV", "http://", BackendLoader.SHOP_HOST, R.style.ThemeMVV);
    }
}
