package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A line: its names, its means of transport ([product]) and where it runs to.
 */
@Serializable
data class Transportation(
    val id: String = "",
    val name: String = "",
    val disassembledName: String = "",
    val number: String = "",
    val description: String = "",
    val product: Product? = null,
    val destination: Location? = null
) {
    @Serializable
    data class Product(
        val id: Int = -1,
        @SerialName("class")
        val productClass: Int = -1,
        val name: String = "",
        val iconId: Int = -1
    )
}
