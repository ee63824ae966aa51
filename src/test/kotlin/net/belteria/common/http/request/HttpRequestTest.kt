/*
 * Runs requests through subclasses of GetHttpRequest, PostHttpRequest and DeleteHttpRequest
 * against a loopback HttpServer. The server writes back, one per line, the method, raw path, raw
 * query, three request headers and the body. Each test reads that echo from the response to check
 * how the request base builds paths, queries, headers, auth and bodies. The server is started
 * before each test and stopped after it, so no server state carries from one test to the next.
 */
package net.belteria.common.http.request

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Requests through the HTTP base against a server on loopback that answers with what it got. */
class HttpRequestTest {

    private lateinit var server: HttpServer
    private lateinit var host: String

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; host then holds the address and that port
        // without a scheme, which is the form the request calls take.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A missing header or query comes out as the text "null", because joinToString writes
            // a null element that way, and an empty body comes out as an empty last line.
            val answer = listOf(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestHeaders.getFirst("X-Client"),
                body
            ).joinToString("\n").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=UTF-8")
            // Paths under /missing answer 404, so an error status can be checked without a second
            // handler.
            exchange.sendResponseHeaders(if (exchange.requestURI.path.startsWith("/missing")) 404 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        host = "${server.address.hostString}:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The cast only succeeds because the body of this text/plain answer arrives as a String;
     * splitting on newlines gives the seven echoed fields in order.
     */
    private fun lines(response: BelteriaHttpResponse) = (response.body as String).split("\n")

    private class TestGet : GetHttpRequest<String>() {
        override val httpProtocol = "http"
    }

    private class TestPost(payload: String) : PostHttpRequest<String, String>(payload) {
        /**
         * Counts calls to generateBody, so a test can see that the body is built only once per
         * request.
         */
        var bodies = 0
        override val httpProtocol = "http"
        override val payloadSerializer: KSerializer<String> = String.serializer()
        override fun generateBody(): Any? {
            bodies++
            return """{"name":"$payload"}"""
        }
    }

    private class TestDelete(payload: String) : DeleteHttpRequest<String, String>(payload) {
        override val payloadSerializer: KSerializer<String> = String.serializer()
        override fun generateBody(): Any? = payload
        override val httpContentType = "text/plain"
    }

    @Test
    fun getSendsPathSegmentsQueryHeadersAndBasicAuth() = runBlocking {
        // The doubled and trailing slashes and the space exercise path building. The expected echo
        // shows empty segments dropped and the space sent as %20, and query values percent-encoded
        // in UTF-8, so & becomes %26 and ä becomes %C3%A4.
        val response = TestGet().request(
            host, "/stops//Markt platz/", mapOf("q" to "a&b", "n" to "ä"), mapOf("X-Client" to "test"),
            BelteriaAuth.Basic("user", "secret")
        )
        assertEquals(200, response.statusCode)
        val auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray())
        assertEquals(listOf("GET", "/stops/Markt%20platz", "q=a%26b&n=%C3%A4", auth, "null", "test", ""), lines(response))
    }

    @Test
    fun postGeneratesItsBodyOnceAndSendsItWithTheContentType() = runBlocking {
        val request = TestPost("Jörg")
        // The path is given without a leading slash and arrives as /orders; BelteriaAuth.None
        // sends no Authorization header.
        val response = request.request(host, "orders", null, null, BelteriaAuth.None)
        val lines = lines(response)
        // TestPost sets no content type, so the JSON content type with a UTF-8 charset comes from
        // the POST base. The X-Client line is skipped here, and the body is taken as the last
        // line, with ö intact.
        assertEquals(listOf("POST", "/orders", "null", "null", "application/json; charset=UTF-8"), lines.take(5))
        assertEquals("""{"name":"Jörg"}""", lines.last())
        assertEquals(1, request.bodies)
    }

    @Test
    fun deleteByFullUrlCarriesItsBodyAndAnErrorStatusIsHandedOn() = runBlocking {
        // The whole URL, query included, goes through the three-argument request. The 404 comes
        // back as a response rather than failing the call, and the server's Content-Type header
        // can be read from it.
        val response = TestDelete("ticket 7").request("http://$host/missing/7?x=1", null, BelteriaAuth.None)
        assertEquals(404, response.statusCode)
        assertEquals("text/plain; charset=UTF-8", response.headers["Content-Type"])
        // The text/plain set by TestDelete is sent with a UTF-8 charset added, and the DELETE
        // carries its payload as the body.
        assertEquals(listOf("DELETE", "/missing/7", "x=1", "null", "text/plain; charset=UTF-8", "null", "ticket 7"), lines(response))
    }
}
