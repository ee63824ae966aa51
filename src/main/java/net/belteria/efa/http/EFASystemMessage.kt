/*
 * Serializable system message; any key absent from the input falls back to its default: code -1,
 * the strings empty.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFASystemMessage(
    val code: Int = -1,
    val module: String = "",
    val type: String = "",
    val subType: String = "",
    val error: String = "",
    val text: String = ""
)
