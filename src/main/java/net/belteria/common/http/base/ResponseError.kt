package net.belteria.common.http.base

import kotlinx.serialization.Serializable

/**
 * The error that a service reports in its response.
 */
@Serializable
data class ResponseError(
    val message: String = ""
)
