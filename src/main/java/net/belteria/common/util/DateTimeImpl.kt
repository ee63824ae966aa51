/*
 * Parses and formats ISO 8601 and custom-pattern timestamps as DateTime values, always in UTC with
 * the US locale. On API 26 and later the ISO functions go through java.time. Earlier versions
 * rewrite the string into one fixed SimpleDateFormat pattern and reuse dateTimeFromString, which
 * logs the error and returns null when parsing fails.
 */
package net.belteria.common.util

import android.annotation.SuppressLint
import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.belteria.common.logger.Logging

private val logger = Logging.logger("DateTime")

/**
 * The java.time branch lets parse exceptions propagate, while the older branch yields null for
 * unparseable text.
 */
internal fun dateTimeFromISO8601(string: String): DateTime? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        dateTimeFromISO8601JavaTime(string)
    else
        dateFromISO8601SimpleDateFormat(string)

internal fun dateTimeToISO8601(dateTime: DateTime): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        /**
         * The two branches write the same moment differently: ISO_INSTANT gives
         * "2020-01-02T03:04:05.678Z" and the fallback gives "2020-01-02T03:04:05.678+0000".
         */
        DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())
    else SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        Locale.US
    )
        .also { it.timeZone = TimeZone.getTimeZone("UTC") }
        .format(dateTime.toDate())

internal fun dateTimeFromString(str: String, format: String): DateTime? =
    SimpleDateFormat(format, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.let {
        runCatching { it.parse(str) }
    }.getOrElse {
        logger.error("dateTimeFromString", it) { "Could not parse date with format: $str $format" }
        null
    }?.let { DateTime(it) }

internal fun dateTimeToString(dateTime: DateTime, format: String): String =
    SimpleDateFormat(format, Locale.US)
        .also { it.timeZone = TimeZone.getTimeZone("UTC") }
        .format(dateTime.toDate())

/**
 * Formats this zone's offset for the current moment, such as "-0500", so daylight saving follows
 * the present time rather than the parsed date.
 */
private fun TimeZone.toZFormat(): String {
    val sdf = SimpleDateFormat("Z", Locale.US)
    sdf.timeZone = this@toZFormat
    return sdf.format(Date())
}

@SuppressLint("NewApi")
private fun dateTimeFromISO8601JavaTime(string: String): DateTime? {
    // The order of checks matters. A trailing 'Z' goes to Instant.parse, and "+0000" is rewritten
    // to 'Z' for it. Other '+' or '-' offsets need OffsetDateTime.
    val instant = when {
        string.last() == 'Z' -> {
            Instant.parse(string)
        }
        string.contains("+0000") -> {
            Instant.parse(string.replace("+0000", "Z"))
        }
        string.contains("+") || string.substringAfter('T', "").contains('-') -> {
            OffsetDateTime.parse(string).toInstant()
        }
        else -> {
            val zId = ZoneId.of(TimeZone.getDefault().id)
            LocalDateTime.parse(string).atZone(zId).toInstant()
        }
    }

    // Milliseconds are divided into fractional seconds, so 1500 ms becomes 1.5.
    return DateTime(instant.toEpochMilli() / 1000.0)
}

private fun dateFromISO8601SimpleDateFormat(string: String): DateTime? {
    val zoneInfo: String
    val dateString: String
    when {
        string.last() == 'Z' -> {
            dateString = string.dropLast(1)
            zoneInfo = "+0000"
        }
        string.contains('+') -> {
            dateString = string.substringBefore('+')
            zoneInfo = "+${string.substringAfter('+').replace(":", "")}"
        }
        // Only a '-' after the 'T' counts as an offset, because the date part always holds dashes;
        // "03:04:05-05:00" splits at its last '-' into "03:04:05" and "-0500".
        string.substringAfter('T', "").contains('-') -> {
            dateString = string.substringBeforeLast('-')
            zoneInfo = "-${string.substringAfterLast('-').replace(":", "")}"
        }
        else -> {
            zoneInfo = TimeZone.getDefault().toZFormat()
            dateString = string
        }
    }

    // Any fraction is replaced by .000, so sub-second precision is lost: "...05.678" with "+01:00"
    // becomes "...05.000+0100".
    val fixedDateString = if (dateString.indexOf('.') == -1) {
        "$dateString.000$zoneInfo"
    } else {
        dateString.substringBefore('.') + ".000" + zoneInfo
    }

    return dateTimeFromString(fixedDateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
}
