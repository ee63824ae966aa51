/*
 * Describes one foot path segment, and every field has a default, so decoding tolerates absent
 * keys.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class FootPathElem(
    val description: String = "",
    val type: String = "",
    val levelFrom: Int = 0,
    val levelTo: Int = 0,
    val level: String = "",
    val origin: Location? = null,
    val destination: Location? = null
) {
    /**
     * Prints only type and description, leaving out levels and locations.
     */
    override fun toString(): String {
        return "FootPathElem(type=$type, description=$description)"
    }
}
