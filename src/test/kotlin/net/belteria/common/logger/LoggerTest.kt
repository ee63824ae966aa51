/*
 * Logs through a logger from Logging into an appender that collects each message's text. The
 * appender is added to the shared Configuration, and the test checks the formatted line and the
 * filtering by level.
 */
package net.belteria.common.logger

import android.app.Application
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Log calls through Configuration and DefaultMessageFormatter to the appenders. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggerTest {

    private val lines = mutableListOf<String>()
    private val appender = object : Appender {
        override fun append(level: LoggingLevel, message: Any) {
            lines += message.toString()
        }
    }

    /**
     * Configuration is global, so the appender is removed and the level is set back to INFO. This
     * keeps this test's TRACE level and collector out of other tests.
     */
    @After
    fun removeAppender() {
        Configuration.removeAppender(appender)
        Configuration.logLevel = LoggingLevel.INFO
    }

    @Test
    fun errorIsFormattedWithTagAndCauseChainAndTraceIsFilteredByLevel() {
        Configuration.addAppender(appender)
        val logger = Logging.logger("Test")
        var built = false
        // The message lambda is not run below the active level, which the unchanged built flag
        // shows.
        logger.trace { built = true; "hidden" }
        logger.error("load", IOException("a", Exception("b"))) { "failed" }

        assertEquals(false, built)
        val line = lines.single()
        // The expected line has a UTC ISO timestamp, the level, the tag in brackets, the first
        // argument and then the message, followed by each cause's message in chain order.
        assertTrue(line, Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(\.\d+)?Z ERROR: \[Test] load failed""").matches(
            line.substringBefore(", Caused by")))
        assertTrue(line, line.endsWith(", Caused by: 'a', Caused by: 'b'"))

        Configuration.logLevel = LoggingLevel.TRACE
        // A lambda that throws does not propagate; a failure line at the same level is logged in
        // place of the message.
        logger.trace { throw IllegalStateException("boom") }
        assertTrue(lines.last(), lines.last().endsWith("TRACE: [Test] Log message invocation failed: java.lang.IllegalStateException: boom"))
    }
}
