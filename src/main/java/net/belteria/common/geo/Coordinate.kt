package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A WGS 84 position in degrees.
 */
data class Coordinate(val lat: Double, val lon: Double)

/**
 * Reads and writes a [Coordinate] as the array [lat, lon] (further entries are ignored).
 */
object CoordinateSerializer : KSerializer<Coordinate> {

    private val list = ListSerializer(Double.serializer())

    override val descriptor: SerialDescriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: Coordinate) =
        list.serialize(encoder, listOf(value.lat, value.lon))

    override fun deserialize(decoder: Decoder): Coordinate =
        list.deserialize(decoder).let { Coordinate(it[0], it[1]) }
}
