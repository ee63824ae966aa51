package de.rendavia.ticketkauf.backend;

import de.rentero.mobile.android.mvv.R;

/**
 * Built-in backend "MVG" (named in BuildInfo.BACKENDS).
 */
public class BackendMvgP extends Backend {

    public BackendMvgP() {
        super("MVG", "MVG", "http://", BackendLoader.SHOP_HOST, R.style.ThemeMVG);
    }
}
