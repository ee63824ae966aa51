package net.belteria.common.http.request

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.client.BelteriaHttpClient
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.HttpResponseReturnType

/**
 * Base of the Get, Post, Patch and Delete requests: each sends itself through [client], with the
 * protocol, content type and body form that the subclass may override.
 */
abstract class BelteriaHttpRequest<ResultType> {

    protected val client: BelteriaHttpClient
        get() = BelteriaHttpClient

    open val httpResponseReturnType: HttpResponseReturnType = HttpResponseReturnType.TEXT

    /** The URL scheme used with a host, e.g. "https". */
    open val httpProtocol: String = "https"

    open val httpContentType: String = "application/json"

    abstract suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse

    abstract suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse
}
