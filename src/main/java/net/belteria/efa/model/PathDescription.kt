/*
 * Holds one step of a described path as a kotlinx-serializable value; every property has a
 * default, so input lacking a key decodes to that default, and the nullable coordinate is handled
 * by CoordinateSerializer.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer

@Serializable
data class PathDescription(
    val coord: @Serializable(CoordinateSerializer::class) Coordinate? = null,
    val distanceUp: Int = 0,
    val distanceDown: Int = 0,
    val turnDirection: String = "",
    val manoeuvre: String = "",
    val name: String = "",
    val niveau: Int? = null,
    val fromCoordsIndex: Int = -1,
    val toCoordsIndex: Int = -1,
    val skyDirection: Int = -1,
    val duration: Int = -1,
    val cumDuration: Int = -1,
    val distance: Int = -1,
    val cumDistance: Int = -1,
    val addInfo: List<String> = emptyList()
) {

    /**
     * Replaces the generated data-class string, which would list all fifteen properties, with only
     * name, manoeuvre and distance.
     */
    override fun toString(): String {
        return "PathDescription(name=$name, manoeuvre=$manoeuvre, distance=$distance)"
    }

}
