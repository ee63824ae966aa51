package net.belteria.common.util

import net.belteria.common.geo.Coordinate

/**
 * A position that the device reported: where, how accurately (metres) and when.
 */
data class SystemLocation(
    val coordinate: Coordinate,
    val accuracy: Double,
    val time: DateTime
)

internal fun android.location.Location.toSystemLocation() =
    SystemLocation(Coordinate(latitude, longitude), accuracy.toDouble(), DateTime(time / 1000.0))
