package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Infos
 */
@Serializable
data class Infos(
        val affected: Affected? = null,
        val current: List<Info> = listOf(),
        val historic: List<Info> = listOf()
){

    /**
     * Affected (contained within [Infos])
     */
    @Serializable
    data class Affected(
            val lines: List<Transportation> = listOf(),
            val places: List<Location> = listOf(),
            val stops: List<Location> = listOf()
    )

}
