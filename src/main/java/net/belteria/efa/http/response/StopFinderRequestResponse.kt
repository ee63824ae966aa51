/*
 * Models a stop-finder reply and turns raw JSON text into it; every field has a default, so keys
 * missing from the JSON still decode.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

@Serializable
data class StopFinderRequestResponse(
    val locations: List<Location> = listOf(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = ""
) : EFAResponse {

    companion object {
        fun parse(json: String?): StopFinderRequestResponse? {
            if (json == null) return null
            return try {
                // Decodes with the lenient jsonNonstrict settings, then calls freeze on the result
                // before returning it.
                jsonNonstrict.decodeFromString(StopFinderRequestResponse.serializer(), json).freeze()
            } catch (e: Exception) {
                // Any decode failure is printed and then returned as null, the same result a null
                // input gives.
                println(e)
                null
            }
        }
    }
}
