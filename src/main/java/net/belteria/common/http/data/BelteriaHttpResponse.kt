package net.belteria.common.http.data

/**
 * How the client hands on a response body: as text (decoded with the charset that the response
 * names, else UTF-8) or as raw bytes.
 */
enum class HttpResponseReturnType {
    TEXT,
    BYTES
}

/**
 * A response as received: the status code, the headers (the last value of each name, looked up in
 * any case) and the body, a String for [HttpResponseReturnType.TEXT] or a ByteArray for
 * [HttpResponseReturnType.BYTES], or null when the response has none.
 */
data class BelteriaHttpResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: Any?
)
