package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

/**
 * Every property has a default, so the decoder fills fields missing from the JSON with an empty
 * list, null or an empty string instead of failing.
 */
@Serializable
data class CoordRequestResponse(
    val locations: List<Location> = listOf(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = ""
) : EFAResponse {
    companion object {
        /**
         * Returns null both for null input and for any exception thrown while decoding, so callers
         * cannot tell the two cases apart.
         */
        fun parse(json: String?): CoordRequestResponse? {
            if (json == null) return null
            return try {
                jsonNonstrict
                    .decodeFromString(serializer(), json)
                    .freeze()
            } catch (e: Exception) {
                // The failure is only printed to standard output; it is not rethrown.
                println(e)
                return null
            }
        }
    }
}
