/*
 * Holds one serializable departure at a stop, giving its location, its transportation, its planned
 * and optional estimated times, and its surrounding route locations; only location, transportation
 * and planned time are required.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Both times use the ISO 8601 serializer; since the estimated time defaults to null, only the
 * planned time is always present.
 */
@Serializable
data class StopEvent(
    val location: Location,
    val transportation: Transportation,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val departureTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val departureTimePlanned: DateTime,
    val isRealtimeControlled: Boolean = false,
    val properties: Map<String, String> = emptyMap(),
    val infos: List<Info> = emptyList(),
    val previousLocations: List<Location> = emptyList(),
    val onwardLocations: List<Location> = emptyList(),
) {
    // Only the identifying fields and times are included
    override fun toString(): String =
        "StopEvent(location=$location, transportation=$transportation, departureTimePlanned=$departureTimePlanned, departureTimeEstimated=$departureTimeEstimated)"
}
