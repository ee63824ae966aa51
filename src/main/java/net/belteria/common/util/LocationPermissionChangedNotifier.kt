/*
 * Polls the ALWAYS location permission on a timer and calls the callback only when the result
 * differs from the last value seen, reporting either ALWAYS or DENIED.
 */
package net.belteria.common.util

import net.belteria.common.util.concurrent.Timer

internal class LocationPermissionChangedNotifier(
    val context: Context,
    val callback: (Permissions.LocationPermission) -> Unit
) {
    /**
     * Read at construction, so the first tick reports nothing unless the permission has already
     * changed.
     */
    private var old = context.hasLocationPermissionImpl(Permissions.LocationPermission.ALWAYS)

    private val timer = Timer("Location Permission", 60.0) {
        val new = context.hasLocationPermissionImpl(Permissions.LocationPermission.ALWAYS)

        if (old != new) {
            callback.invoke(new.boolToPermission())
            old = new
        }

        return@Timer true
    }

    fun stop() {
        timer.cancel()
    }

    private fun Boolean.boolToPermission(): Permissions.LocationPermission =
        if (this) Permissions.LocationPermission.ALWAYS else Permissions.LocationPermission.DENIED
}
