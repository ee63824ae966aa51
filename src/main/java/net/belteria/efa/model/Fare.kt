/*
 * Serializable fare data whose ticket and zone lists default to empty.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Fare(
    val tickets: List<Ticket> = listOf(),
    val zones: List<Zone> = listOf()
)
