package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * A stop, address, street or point of interest, as the stop finder and the departure monitor
 * return it; [parent] is the place or stop it lies in.
 */
@Serializable
data class Location(
    val id: String = "",
    val name: String = "",
    val disassembledName: String = "",
    val type: String = "",
    val coord: EFACoord? = null,
    val parent: Location? = null,
    val matchQuality: Int = 0,
    val isBest: Boolean = false,
    val productClasses: List<Int> = emptyList()
)
