package net.belteria.common.util

import android.Manifest
import android.content.pm.PackageManager

/**
 * Wraps the Android context that the platform code works with.
 */
class Context(val ctx: android.content.Context)

object Permissions {
    enum class LocationPermission {
        ALWAYS,
        DENIED
    }
}

/**
 * ALWAYS: fine location is granted (and, from Android 10 on, background location too);
 * DENIED: no location permission is granted.
 */
internal fun Context.hasLocationPermissionImpl(permission: Permissions.LocationPermission): Boolean {
    fun granted(name: String) = ctx.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
    return when (permission) {
        Permissions.LocationPermission.ALWAYS -> granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
                granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        Permissions.LocationPermission.DENIED -> !granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
