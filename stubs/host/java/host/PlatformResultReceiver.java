package host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's delivery of a service's results under Robolectric: ResultReceiver
 * runs the platform's code, so a receiver made with a Handler gets each result posted to that
 * Handler's thread, as on a device. Robolectric's own shadow calls onReceiveResult on the sending
 * thread, so results that a service's worker threads send (the ticket download's pool) would
 * change the screen beside the main thread. Named for every test in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class PlatformResultReceiver {
}
