/*
 * Builds a URI for each call, either from protocol, host, path segments and query map or by
 * parsing a full URL, and passes it to execute. execute does the blocking work on Dispatchers.IO:
 * it applies the caller's headers, then authentication, attaches the body, runs the request on a
 * fresh client and copies the status, headers and body into a BelteriaHttpResponse. Nothing is
 * kept between calls.
 */
package net.belteria.common.http.client

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.HttpResponseReturnType
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

/**
 * Sends the requests of [net.belteria.common.http.request.BelteriaHttpRequest] with Apache
 * HttpClient, on the IO dispatcher. A host may carry a port ("example.org:8080"); path segments
 * and query values are URL-encoded. A body is sent as is when it is a ByteArray, else as its
 * text in UTF-8 (unless the content type names another charset); a null body sends none.
 */
object BelteriaHttpClient {

    /**
     * GET carries no body, so execute gets null for both the body and the content type.
     */
    suspend fun get(
        host: String,
        pathSegments: List<String>,
        returnType: HttpResponseReturnType,
        protocol: String,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth
    ) = execute("GET", url(protocol, host, pathSegments, queryParameters), null, returnType, headers, auth, null)

    /**
     * fullUrl is parsed by java.net.URI as it stands: nothing in it is encoded, and text that is
     * not a valid URI makes URI() throw.
     */
    suspend fun get(
        fullUrl: String,
        returnType: HttpResponseReturnType,
        headers: Map<String, String>,
        auth: BelteriaAuth
    ) = execute("GET", URI(fullUrl), null, returnType, headers, auth, null)

    suspend fun post(
        host: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        protocol: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("POST", url(protocol, host, pathSegments, queryParameters), body, returnType, headers, auth, contentType)

    suspend fun post(
        fullUrl: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("POST", URI(fullUrl), body, returnType, headers, auth, contentType)

    suspend fun patch(
        host: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        protocol: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("PATCH", url(protocol, host, pathSegments, queryParameters), body, returnType, headers, auth, contentType)

    suspend fun patch(
        fullUrl: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("PATCH", URI(fullUrl), body, returnType, headers, auth, contentType)

    suspend fun delete(
        host: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        protocol: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("DELETE", url(protocol, host, pathSegments, queryParameters), body, returnType, headers, auth, contentType)

    suspend fun delete(
        fullUrl: String,
        body: Any?,
        returnType: HttpResponseReturnType,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String
    ) = execute("DELETE", URI(fullUrl), body, returnType, headers, auth, contentType)

    private fun url(
        protocol: String,
        host: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String>
    ): URI = URIBuilder("$protocol://$host").apply {
        setPathSegments(pathSegments)
        queryParameters.forEach { (name, value) -> addParameter(name, value) }
    }.build()

    private suspend fun execute(
        method: String,
        uri: URI,
        body: Any?,
        returnType: HttpResponseReturnType,
        headers: Map<String, String>,
        auth: BelteriaAuth,
        contentType: String?
    ): BelteriaHttpResponse = withContext(Dispatchers.IO) {
        // Overriding getMethod lets one entity-enclosing class stand for every verb, so a body can
        // be attached even to DELETE.
        val request = object : HttpEntityEnclosingRequestBase() {
            override fun getMethod() = method
        }
        request.uri = uri
        // setHeader replaces any header of the same name, so each name is sent once, with the
        // map's value.
        headers.forEach { (name, value) -> request.setHeader(name, value) }
        // Authentication comes after the caller's headers, so Basic overwrites an Authorization
        // entry from the map; e.g. user "a" with password "b" sends "Basic YTpi".
        when (auth) {
            is BelteriaAuth.Basic -> request.setHeader(
                "Authorization",
                "Basic " + Base64.getEncoder().encodeToString(
                    "${auth.username}:${auth.password}".toByteArray(StandardCharsets.UTF_8)
                )
            )
            BelteriaAuth.None -> Unit
        }
        if (body != null) {
            // A charset is added only when the content type lacks one: "application/json" becomes
            // "application/json; charset=UTF-8", while "text/plain; charset=ISO-8859-1" is kept
            // and the text is encoded with it.
            val type = ContentType.parse(contentType ?: "application/octet-stream").let {
                if (it.charset == null) it.withCharset(StandardCharsets.UTF_8) else it
            }
            // Anything other than a ByteArray is sent as its toString() text, so other objects
            // must render their own wire form.
            request.entity = if (body is ByteArray) ByteArrayEntity(body, type) else StringEntity(body.toString(), type)
        }
        // The client is closed when use ends, and the connection is released once the handler
        // returns, so the body has to be read inside the handler.
        HttpClients.createDefault().use { httpClient ->
            httpClient.execute(request) { response ->
                val entity = response.entity
                // The handler builds a response for every status code, so 4xx and 5xx answers
                // reach the caller as data rather than as exceptions.
                BelteriaHttpResponse(
                    response.statusLine.statusCode,
                    response.allHeaders.associateTo(TreeMap(String.CASE_INSENSITIVE_ORDER)) { it.name to it.value },
                    when {
                        entity == null -> null
                        returnType == HttpResponseReturnType.BYTES -> EntityUtils.toByteArray(entity)
                        else -> EntityUtils.toString(entity, StandardCharsets.UTF_8)
                    }
                )
            }
        }
    }
}
