/*
 * Keeps a point in time as fractional seconds and converts it to java.util.Date and to ISO 8601
 * text. The formatter and the serializer both go through dateTimeToISO8601.
 */
package net.belteria.common.util

import java.util.Date
import kotlin.math.roundToLong
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A point in time, as seconds since 1970-01-01T00:00:00Z; the no-argument form is now.
 */
data class DateTime(val secondsSince1970: Double) {

    constructor() : this(System.currentTimeMillis() / 1000.0)

    /**
     * Milliseconds are kept as a fraction: 1500 ms becomes 1.5 seconds.
     */
    constructor(date: Date) : this(date.time / 1000.0)

    /**
     * Rounds to the nearest millisecond: 1.2345 seconds gives 1234.5 ms, which roundToLong turns
     * into 1235.
     */
    fun toDate(): Date = Date((secondsSince1970 * 1000).roundToLong())
}

object ISO8601Formatter {
    fun format(dateTime: DateTime): String = dateTimeToISO8601(dateTime)
}

/**
 * Reads and writes a [DateTime] as ISO 8601 text (see DateTimeImpl.kt).
 */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) =
        encoder.encodeString(dateTimeToISO8601(value))

    override fun deserialize(decoder: Decoder): DateTime {
        val text = decoder.decodeString()
        // When dateTimeFromISO8601 returns null, decoding fails, with the text in the message.
        return dateTimeFromISO8601(text) ?: throw SerializationException("Not an ISO 8601 date: $text")
    }
}
