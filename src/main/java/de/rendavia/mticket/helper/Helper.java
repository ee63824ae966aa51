package de.rendavia.mticket.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import de.rentero.mobile.android.mvv.R;

public class Helper {

    /**
     * This is the version of the ticketing module from its own resources, not the host app version
     * returned further below.
     */
    public static String getMobileTicketVersionName(Context c) {
        return c.getResources().getString(R.string.rentero_app_version);
    }

    public static String getMobileTicketAppName(Context c) {
        return c.getResources().getString(R.string.rentero_app_name);
    }

    /**
     * Retrieves the app name of the host app.
     * 
     * @param context
     * @return app name of the host app or empty String
     */
    public static String getHostAppName(Context context) {

        String result = "";
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai = null;

        try {
            // If the lookup fails, ai stays null and the method returns the empty result.
            ai = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        if (ai != null) {
            result = (String) pm.getApplicationLabel(ai);
        }

        return result;
    }

    /**
     * Retrieves the versionNumber of the host app.
     * 
     * @param context
     * @return versionNumber of the host app or empty String
     */
    public static String getHostAppVersionName(Context context) {
        String result = "";
        try {
            // versionName can be null when the manifest sets none.
            result = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
}
