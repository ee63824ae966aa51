/*
 * Serializable foot path record whose absent position, duration or segment list decode to empty
 * defaults.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class FootPathInfo(
    val position: String = "",
    val duration: Int = 0,
    val footPathElem: List<FootPathElem> = emptyList()
)
