package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate

/**
 * An EFA coordinate, written as [lat, lon] or [lat, lon, {"z": height}].
 */
@Serializable(with = EFACoordSerializer::class)
data class EFACoord(val coordinate: Coordinate, val z: Double? = null) {
    val lat: Double
        get() = coordinate.lat

    val lon: Double
        get() = coordinate.lon
}
