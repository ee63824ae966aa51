/*
 * Reads and writes DateTime values through ISO8601DateTimeSerializer by wrapping the text as a
 * JSON string. Also checks the pattern helpers dateTimeFromString and dateTimeToString.
 */
package net.belteria.common.util

import android.app.Application
import java.util.TimeZone
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ISO 8601 and pattern dates as DateTimeImpl reads and writes them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DateTimeTest {

    private fun read(text: String) =
        Json.decodeFromString(ISO8601DateTimeSerializer, Json.encodeToString(String.serializer(), text))

    private fun write(dateTime: DateTime) =
        Json.decodeFromString(String.serializer(), Json.encodeToString(ISO8601DateTimeSerializer, dateTime))

    @Test
    fun iso8601RoundTripsInUtcWithMilliseconds() {
        val dateTime = read("2024-05-01T10:15:30.250Z")
        // 10:15:30.250 UTC on that day is 1714558530 seconds plus 0.25, held as fractional
        // seconds; the milliseconds are written back with three digits.
        assertEquals(1714558530.25, dateTime.secondsSince1970, 1e-6)
        assertEquals("2024-05-01T10:15:30.250Z", write(dateTime))
        assertEquals(dateTime, read(write(dateTime)))
    }

    @Test
    fun offsetsAreTakenIntoAccount() {
        // Offsets are accepted with or without a colon and folded into UTC: +02:00 takes two hours
        // off and -02:00 adds two. Whole seconds are written without a fraction.
        assertEquals("2024-05-01T10:15:30Z", write(read("2024-05-01T10:15:30+0000")))
        assertEquals("2024-05-01T08:15:30Z", write(read("2024-05-01T10:15:30+02:00")))
        assertEquals("2024-05-01T12:15:30Z", write(read("2024-05-01T10:15:30-02:00")))
        // Text without an offset is read in the JVM's default zone, which is global, so the zone
        // is restored in finally. Tokyo at UTC+9 turns 10:15:30 into 01:15:30Z.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            assertEquals("2024-05-01T01:15:30Z", write(read("2024-05-01T10:15:30")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun patternDatesAreUtcAndAFailedParseGivesNull() {
        // Pattern text is read as UTC, so 10:15 writes back as 10:15:00Z. Text that does not fit
        // the pattern gives null rather than an exception.
        val dateTime = dateTimeFromString("01.05.2024 10:15", "dd.MM.yyyy HH:mm")!!
        assertEquals("2024-05-01T10:15:00Z", write(dateTime))
        assertEquals("2024-05-01", dateTimeToString(dateTime, "yyyy-MM-dd"))
        assertNull(dateTimeFromString("tomorrow", "dd.MM.yyyy HH:mm"))
    }
}
