/*
 * Wraps the fused location client: start requests high-accuracy updates about every 5 seconds and
 * at most every 3 seconds, and stop removes them. Each result is passed to update as a
 * SystemLocation.
 */
package net.belteria.common.util

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlin.time.Duration.Companion.seconds
import net.belteria.common.logger.Logging

private val logger = Logging.logger("SystemLocationProvider")

internal class SystemLocationProviderImpl(context: Context, val update: (SystemLocation) -> Unit) {
    private var isRunning = false
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.ctx)
    private val locationRequest = LocationRequest.create()?.apply {
        interval =
            5.seconds.inWholeMilliseconds // todo: do we need another value here for low battery? should we use this as a default?
        fastestInterval = 3.seconds.inWholeMilliseconds
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // Drops results delivered while isRunning is false, that is, before start or after
            // stop.
            if (isRunning.not()) return

            logger.trace { "onLocationResult: locationResult is $locationResult" }

            val location = locationResult ?: return
            // Only the first location of a batch is forwarded; an empty list forwards nothing.
            for (lastLocation in location.locations) {
                update(lastLocation.toSystemLocation())
                break
            }
        }
    }

    fun start() {
        // The flag is set before requesting updates so the first result is not dropped.
        isRunning = true
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    fun stop() {
        isRunning = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
