package net.belteria.ticketing.blueprint

import kotlinx.serialization.Serializable

/**
 * The restrictions on buying a product from credit. No key of it is read in this version: the
 * object is accepted and its content skipped (jsonNonstrict ignores unknown keys).
 */
@Serializable
class CreditRestrictions
