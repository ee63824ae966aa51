/*
 * Converts EFACoord to and from a list-shaped structure: latitude, longitude, then an optional
 * object holding z. Encoding writes that object only when z is non-null. Decoding reads elements
 * by index until the decoder reports completion, then builds a Coordinate plus z.
 */
package net.belteria.efa.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import net.belteria.common.geo.Coordinate

object EFACoordSerializer: KSerializer<EFACoord> {
	@ExperimentalSerializationApi
	@InternalSerializationApi
	override val descriptor: SerialDescriptor = buildSerialDescriptor("EFACoord", kind = StructureKind.LIST) {
		element<Double>("lat")
		element<Double>("lon")
		element("properties", Properties.serializer().descriptor, isOptional = true)
	}

	@ExperimentalSerializationApi
	@InternalSerializationApi
	override fun serialize(encoder: Encoder, value: EFACoord) =
		encoder.encodeStructure(descriptor) {
			encodeDoubleElement(descriptor, 0, value.lat)
			encodeDoubleElement(descriptor, 1, value.lon)
			// With z null the array ends after lon, e.g. [48.1, 11.5].
			value.z?.let {
				encodeSerializableElement(descriptor, 2, Properties.serializer(), Properties(value.z))
			}
		}

	@ExperimentalSerializationApi
	@InternalSerializationApi
	override fun deserialize(decoder: Decoder): EFACoord =
		decoder.decodeStructure(descriptor) {
			// These defaults are kept if the input never supplies that position.
			var lat = -1.0
			var lon = -1.0
			var props: Properties? = null

			var index = decodeElementIndex(descriptor)
			// Indices other than 0 to 2 match no branch in the when.
			while (index != CompositeDecoder.DECODE_DONE) {
				when (index) {
					0 -> { lat = decodeDoubleElement(descriptor, index) }
					1 -> { lon = decodeDoubleElement(descriptor, index) }
					2 -> { props = decodeSerializableElement(Properties.serializer().descriptor, 2, Properties.serializer()) }
				}
				index = decodeElementIndex(descriptor)
			}

			EFACoord(
				Coordinate(lat, lon),
				props?.z
			)
		}

	@Serializable
	private data class Properties(val z: Double? = null)
}
