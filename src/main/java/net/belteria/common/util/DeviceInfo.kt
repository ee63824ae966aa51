/*
 * Collects the platform name, OS release, manufacturer and model, and the app's version name and
 * label, once at construction.
 */
package net.belteria.common.util

import android.os.Build

public class DeviceInfo(
    context: Context
) {
    public val name: String = "Android"
    public val version: String = Build.VERSION.RELEASE
    public val deviceName: String = Build.MANUFACTURER + " " + Build.MODEL
    public val appVersion: String = context.ctx.packageManager.getPackageInfo(context.ctx.packageName, 0).versionName ?: ""
    /**
     * A labelRes of 0 means the manifest gave a literal label rather than a string resource.
     */
    public val appName: String = context.ctx.applicationInfo.let { appInfo ->
        if (appInfo.labelRes == 0) {
            appInfo.nonLocalizedLabel.toString()
        } else {
            context.ctx.getString(appInfo.labelRes)
        }
    }
}
