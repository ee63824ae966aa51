/*
 * Sends an HTTP GET through the inherited client with no request body or content type. One
 * overload targets host, path segments and query parameters; the other takes a full URL. Null
 * header and query maps become empty maps.
 */
package net.belteria.common.http.request

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class GetHttpRequest<ResultType>(

) : BelteriaHttpRequest<ResultType>() {

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse {
        // Unlike the requests that carry a body, the path segments come right after the host here;
        // "/a//b/" becomes [a, b].
        return client.get(
            host,
            path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(),
            httpResponseReturnType,
            httpProtocol,
            queryParameters ?: emptyMap(),
            headers ?: emptyMap(),
            auth
        )
    }

    override suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse {
        return client.get(
            fullUrl,
            httpResponseReturnType,
            headers ?: emptyMap(),
            auth
        )
    }

}
