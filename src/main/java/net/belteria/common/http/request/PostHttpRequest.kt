/*
 * Sends an HTTP POST through the inherited client, with a body from the subclass's generateBody
 * and the inherited content type. Callers either give host, path and query parameters, which go
 * out with the inherited protocol, or a complete URL, which goes out without them. Null header
 * maps become empty maps.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PostHttpRequest<PayloadType, ResponseType>(
    val payload: PayloadType
) : BelteriaHttpRequest<ResponseType>() {

    protected abstract val payloadSerializer: KSerializer<PayloadType>

    abstract fun generateBody(): Any?

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse {
        // The body comes before the protocol and path here, unlike in GET; a path "/x/y/" is split
        // to [x, y] with empty pieces dropped.
        return client.post(
            host,
            generateBody(),
            httpResponseReturnType,
            httpProtocol,
            path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(),
            queryParameters ?: emptyMap(),
            headers ?: emptyMap(),
            auth,
            httpContentType
        )
    }

    override suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse {
        return client.post(
            fullUrl,
            generateBody(),
            httpResponseReturnType,
            headers ?: emptyMap(),
            auth,
            httpContentType
        )
    }

}
