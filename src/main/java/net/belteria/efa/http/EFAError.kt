package net.belteria.efa.http

import kotlinx.serialization.Serializable

/**
 * The error object of an EFA response.
 */
@Serializable
data class EFAError(
    val message: String = ""
)
