/*
 * Drives SystemLocationProvider.fireOnce through Robolectric's shadow LocationManager, with the
 * fine location permission granted and GPS enabled. Two fixes are simulated six seconds apart, and
 * only the first may reach the callback.
 */
package net.belteria.common.util

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import net.belteria.common.geo.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One location fix through SystemLocationProvider and the platform's location manager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemLocationProviderTest {

    private fun location(lat: Double, lon: Double, seconds: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 8f
        // Location time is in milliseconds, so the seconds are scaled by 1000; the expected
        // DateTime holds the same seconds, 1714558530.0.
        time = seconds * 1000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun fireOnceDeliversOnlyTheFirstLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val received = mutableListOf<SystemLocation>()

        SystemLocationProvider.fireOnce(Context(app)) { received += it }
        shadowOf(locationManager).simulateLocation(location(48.5, 9.25, 1714558530))
        // Idling the main looper through six seconds of its clock runs whatever was posted before
        // the second fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        shadowOf(locationManager).simulateLocation(location(48.6, 9.3, 1714558536))
        shadowOf(Looper.getMainLooper()).idle()

        // The expected value has accuracy 8f as 8.0 and the coordinate as latitude then longitude.
        assertEquals(listOf(SystemLocation(Coordinate(48.5, 9.25), 8.0, DateTime(1714558530.0))), received)
    }
}
