/*
 * Defines one serializable child product that maps capitalized JSON keys onto the ProductBlueprint
 * fields it overrides, plus price, persons and credit settings, with DescriptionSerializer
 * decoding both description maps.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default: efaId and name become empty strings, the list fields become
 * empty lists, jpOnly becomes false, and the rest become null.
 */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId")
    override var efaId: String? = "",
    @SerialName("Description")
    @Serializable(with = DescriptionSerializer::class)
    override var description: Map<String, String>? = null,
    @SerialName("Name")
    override var name: String? = "",
    @SerialName("ShortDescription")
    @Serializable(with = DescriptionSerializer::class)
    override var shortDescription: Map<String, String>? = null,
    @SerialName("PriceLevel")
    var priceLevels: List<String?>? = emptyList(),
    @SerialName("Price")
    var price: Double? = null,
    @SerialName("PriceLevelDisplay")
    var priceLevelDisplay: String? = null,
    @SerialName("Persons")
    var persons: List<Int>? = emptyList(),
    @SerialName("CreditRestrictions")
    val creditRestrictions: CreditRestrictions? = null,
    @SerialName("JpOnly")
    val jpOnly: Boolean = false,
): ProductBlueprint()
