package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * A ticket that a fare offers for a journey.
 */
@Serializable
data class Ticket(
    val id: String = "",
    val name: String = "",
    val person: String = "",
    val priceLevel: String = "",
    val priceBrutto: Double = 0.0,
    val currency: String = ""
)
