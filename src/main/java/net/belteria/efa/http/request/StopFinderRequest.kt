/*
 * Declares a GET request whose JSON reply decodes into Response, which holds locations, server
 * info, system messages and a version string. Response.parse turns raw JSON text into a Response,
 * or into null.
 */
package net.belteria.efa.http.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.concurrent.freeze
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

class StopFinderRequest : GetRequest<StopFinderRequest.Response>() {

    override val endPoint = ""

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    override val logTag: String
        get() = "StopFinderRequest"

    /**
     * A null payload serializer means no body is encoded for this GET request.
     */
    override val payloadSerializer: KSerializer<Nothing>?
        get() = null

    /**
     * Every field has a default, so a reply missing any of these keys still decodes, leaving an
     * empty list, null or empty string.
     */
    @Serializable
    data class Response(
        val locations: List<Location> = emptyList(),
        val serverInfo: EFAServerInfo? = null,
        val systemMessages: List<EFASystemMessage> = emptyList(),
        val version: String = ""
    ) : Request.Response {

        // Kept out of the primary constructor so equals, hashCode, toString and copy ignore it.
        override val error: ResponseError? = null

        companion object {
            // Returns null when the JSON cannot be decoded.
            fun parse(json: String?): Response? {
                if (json == null) return null

                return try {
                    jsonNonstrict.decodeFromString(serializer(), json).freeze()
                } catch (e: Exception) {
                    println(e)
                    // Any exception here yields null, the same result as a null json argument.
                    null
                }
            }
        }
    }
}
