package de.rendavia.ticketkauf.backend;

import de.rentero.mobile.android.mvv.R;

/**
 * Built-in backend "S-Bahn München" (named in BuildInfo.BACKENDS).
 */
public class BackendSBahnMucLive extends Backend {

    public BackendSBahnMucLive() {
        super("S-Bahn München", "SBahnMuc", "http://", BackendLoader.SHOP_HOST, R.style.ThemeSBahn);
    }
}
