package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * The fare zones that legs [fromLeg] to [toLeg] of a journey cross in network [net].
 */
@Serializable
data class Zone(
    val net: String = "",
    val fromLeg: Int = 0,
    val toLeg: Int = 0,
    val zones: List<List<String>> = emptyList()
)
