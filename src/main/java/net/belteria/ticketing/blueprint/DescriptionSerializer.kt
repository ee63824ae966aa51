/*
 * Decodes a map from language to text that arrives either as a JSON object or as a string holding
 * that object's JSON. It always encodes the map back as the object, so a description read from a
 * string is written out in the other form.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * A description by language ({"de": "...", "en": "..."}). It is read from that object or from a
 * string that holds it as JSON text, and written as the object.
 */
object DescriptionSerializer : KSerializer<Map<String, String>> {

    private val map = MapSerializer(String.serializer(), String.serializer())

    override val descriptor: SerialDescriptor = map.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, String>) = map.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, String> {
        // Outside JSON the string form cannot be recognised, so plain map decoding is used.
        val json = decoder as? JsonDecoder ?: return map.deserialize(decoder)
        val element = json.decodeJsonElement().let {
            if (it is JsonPrimitive && it.isString) json.json.parseToJsonElement(it.content) else it
        }
        // An array or a number is rejected here, and so is a string whose JSON text is not an
        // object.
        if (element !is JsonObject) throw SerializationException("Not a description: $element")
        // Each value is taken as primitive text: 5 becomes "5" and null becomes "null", while a
        // nested object or array throws.
        return element.mapValues { it.value.jsonPrimitive.content }
    }
}
