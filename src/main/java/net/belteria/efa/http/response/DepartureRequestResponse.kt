/*
 * Decodes a departure request response from JSON into this data class, whose fields all default to
 * empty values, so missing keys still yield an object. Null input or any decoding exception gives
 * null instead.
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
import net.belteria.efa.model.StopEvent

/**
 * The class containing the result data from departure request
 */
@Serializable
data class DepartureRequestResponse(
    val locations: List<Location> = emptyList(),
    val stopEvents: List<StopEvent> = emptyList(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = ""
) : EFAResponse {
    companion object {
        fun parse(json: String?): DepartureRequestResponse? {
            // Null input returns null before the decoder is reached.
            json ?: return null
            return try {
                jsonNonstrict.decodeFromString(serializer(), json).freeze()
            } catch (e: Exception) {
                // The exception is printed and swallowed, so callers only see null.
                println(e)
                null
            }
        }
    }
}
