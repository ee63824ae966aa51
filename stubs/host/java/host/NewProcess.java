package host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part between tests: on a device each run of the app is a new process, which starts
 * with the system's crash handler alone. The app's crash reporters (ACRA, the ticket library's
 * handler composites) each wrap the handler they find, so in one test JVM they would pile up test
 * after test, and a crash in a late test would pass through all of them. Each test starts with the
 * handler that the JVM had. Named as surefire's listener in the pom.
 */
public class NewProcess extends RunListener {

    private static final Thread.UncaughtExceptionHandler SYSTEM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(SYSTEM_HANDLER);
    }
}
