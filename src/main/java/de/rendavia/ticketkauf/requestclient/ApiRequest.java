package de.rendavia.ticketkauf.requestclient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * Base for one HTTP call and its response. Status, headers and body belong to the instance, but
 * stored cookies are static and shared by all requests. It acts as its own retry handler so that
 * failed calls are never repeated.
 */
public abstract class ApiRequest<ResponseObject> implements HttpRequestRetryHandler {

    public static final String TAG = ApiRequest.class.getSimpleName();

    public static final String DATE_HEADER = "Date";
    public static final String SHOP_COOKIE_NAME = "shop";

    public enum HttpMethod{
        GET,
        POST
    }

    protected Gson gson = new Gson();

    /**
     * The URI used for request.
     */
    protected URI uri;

    protected HttpMethod method;
    private HttpResponseStatus responseStatus;
    private DefaultHttpClient httpClient;

    private boolean hasCookie = false;
    private Cookie sessionCookie;
    private boolean hasRequestBody = false;
    private String requestBody;
    private boolean hasCredentials = false;
    private UsernamePasswordCredentials credentials;

    protected ArrayList<NameValuePair> headers;
    protected HashMap<String, String> responseHeaders;
    private String responseBody = "";

    /**
     * Contains communicated cookies in key(name)-value(Cookie object) pairs.
     */
    private static HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();

    public abstract ResponseObject parseResponse();

    /**
     * Time of the last response
     */
    private long lastResponseTime;

    /**
     * Interceptor to check if credentials available before request execution
     */
    HttpRequestInterceptor authInterceptor = new HttpRequestInterceptor() {

        // Preemptive Basic auth. If no scheme has been chosen yet, credentials matching the target
        // host and port are attached to the first request, without waiting for a 401 challenge.
        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(
                    "http.auth.target-scope");
            CredentialsProvider credsProvider = (CredentialsProvider) context
                    .getAttribute("http.auth.credentials-provider");
            HttpHost targetHost = (HttpHost) context.getAttribute(
                    "http.target_host");
            // If no auth scheme avaialble yet, try to initialize it
            // (preemptive auth)
            if (authState.getAuthScheme() == null) {
                // The credentials are registered for the request's host only, so this lookup
                // matches that host and no other.
                AuthScope authScope = new AuthScope(
                        targetHost.getHostName(),
                        targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
    };

    /**
     * Constructor - sets values for uri, data and method.
     *
     * @param uri    URI
     * @param method http method: POST or GET
     */
    public ApiRequest(URI uri, HttpMethod method) {
        // The method must be set before setRequestBody is called, because that method switches on
        // it.
        this(uri);
        this.method = method;
    }

    private ApiRequest(final URI uri) {
        this.uri = uri;
        headers = new ArrayList<NameValuePair>();
        responseHeaders = new HashMap<String, String>();
        responseBody = "";
        // The empty line separates requests in the log.
        LogCat.v(TAG, "");
        LogCat.v(TAG, "URL: " + uri.toString());
    }

    /**
     * Returns the status code of the request.
     *
     * @return Response Code
     */
    public int getStatusCode() {
        // -1 means execute has not run yet.
        int result = -1;
        if (responseStatus != null) {
            result = responseStatus.getStatusCode();
        }
        return result;
    }

    /**
     * Returns the HttpResponseStatus of the request.
     *
     * @return {@link HttpResponseStatus}
     */
    public HttpResponseStatus getResponseStatus() {
        // check is any error detail info was send back, if so add them
        // to detailed message of HttpResponseStatus
        if (responseStatus != null && responseStatus.getStatusCode() != HttpResponseStatus.OK &&
                getResponseBody() != null && getResponseBody().length() > 2 &&
                getHeader("Content-Type") != null &&
                getHeader("Content-Type").startsWith("application/json")) {
            // Only runs for non-200 JSON bodies longer than 2 characters, so an empty "{}" is
            // skipped. A top-level JSON array fails the cast and is caught. The status is then
            // returned unchanged.
            try {
                JsonParser parser = new JsonParser();
                JsonObject json = (JsonObject) parser.parse(getResponseBody());
                if (json.has("message")) {
                    JsonElement jElem = json.get("message");
                    if (jElem.isJsonPrimitive()) {
                        JsonPrimitive jPrim = (JsonPrimitive) jElem;
                        if (jPrim.isString()) {
                            responseStatus.setDetailedMessage(jPrim.getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                LogCat.stackTrace(TAG, "getResponseStatus() parsing of json body failed", e);
            }
        }

        return responseStatus;
    }

    protected String getResponseBody() {
        return responseBody;
    }

    /**
     * Returns the content of the header parameter.
     *
     * @param headerName name
     * @return response header
     */
    public String getHeader(final String headerName) {
        // Keys are matched exactly, including case. "content-type" does not find "Content-Type".
        return responseHeaders != null && responseHeaders.containsKey(headerName)
                ? responseHeaders.get(headerName) : null;
    }

    /**
     * Returns the given servertime from the response date header, if not
     * existing/parsable the current time is used.
     *
     * @return timestamp as long value
     */
    public long getServerTime() {
        String dateStr = null;
        dateStr = getHeader(DATE_HEADER);
        // The current local time is the fallback when the header is missing or unparsable.
        Date date = new Date();
        if (dateStr != null) {
            // Uses the HTTP date format, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". Locale.ENGLISH
            // keeps day and month names parsable whatever the device locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",
                    Locale.ENGLISH);
            try {
                date = formatter.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date.getTime();
    }

    /**
     * Returns the time offset between local time and server time.
     *
     * @return offset in milliseconds
     */
    public long getServerOffset() {
        // Positive when the server clock is ahead. Example: server 10:00:05, local 10:00:00 at
        // receipt gives 5000. Before any response lastResponseTime is 0. The Date header has only
        // second resolution.
        long offset = getServerTime() - lastResponseTime;
        LogCat.v(TAG, "serverOffset: " + offset);
        return offset;
    }

    /**
     * Stores the given cookies into the static cookie list of this class by saving
     * each over the name of the cookie as key.
     *
     * @param cookies list of {@link Cookie} objects
     */
    private void storeCookies(final List<Cookie> cookies) {
        // A null list is ignored. Cookies are keyed by name only, so same-named cookies from
        // different domains replace each other. An equal cookie already stored is not put again.
        if (cookies != null) {
            for (Cookie c : cookies) {
                LogCat.v(TAG, "storeCookies(): current Cookie: " + cookies.toString());
                if (!(ApiRequest.cookies.containsKey(c.getName()) &&
                        ApiRequest.cookies.get(c.getName()).equals(c))) {
                    ApiRequest.cookies.put(c.getName(), c);
                    LogCat.v(TAG, "storeCookies(): cookie " + c.getName() + " stored");
                }
            }
        }
    }

    /**
     * Returns the cookie if contained in the class cookie list.
     *
     * @param name cookie name
     * @return Cookie object or null
     */
    public Cookie getCookie(final String name) {
        Cookie result = null;
        if (cookies.containsKey(name)) {
            result = cookies.get(name);
        }
        return result;
    }

    /**
     * Returns the shop cookie if available
     *
     * @return Cookie object or null
     */
    public Cookie getShopCookie() {
        return getCookie(SHOP_COOKIE_NAME);
    }

    /**
     * Sets the given session cookie.
     *
     * @param cookie cookie object
     */
    public void setCookie(Cookie cookie) {
        // Null is ignored and leaves any earlier cookie in place.
        if (cookie != null) {
            LogCat.v(TAG, "setCookie() " + cookie.toString());
            this.hasCookie = true;
            this.sessionCookie = cookie;
        }
    }

    /**
     * Sets the given request body string.
     *
     * @param requestData data as String
     */
    public void setRequestBody(final String requestData) {
        this.hasRequestBody = true;

        // Requires a non-null method.
        switch (method) {
            case GET:
                this.requestBody = requestData;
                try {
                    // GET appends the body after "?", so it must already be an encoded query
                    // string. The uri must not already have a query. Every call appends again. If
                    // this step fails, uri stays unchanged but hasRequestBody is still true.
                    this.uri = new URI(uri.toURL() + "?" + requestBody);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;
            case POST:
                // The body is encoded first and the signature is computed over the encoded form,
                // which is exactly what gets sent. Each call adds another signature header.
                this.requestBody = HttpClientProvider.encodeBody(requestData);
                addHeader("X-Api-Signature",
                        HttpClientProvider.computeSignature(requestBody));
                break;

            default:
                break;
        }
    }

    /**
     * Sets credentials in form of a string: username:password
     *
     * @param credits credentials string, or null to disable authentication
     */
    public void setCredentialsFromString(final String credits) {
        // Null turns authentication off. UsernamePasswordCredentials splits the string at the
        // first colon, so the user name must not contain one.
        if (credits != null) {
            hasCredentials = true;
            credentials = new UsernamePasswordCredentials(credits);
        } else {
            hasCredentials = false;
        }
    }

    /**
     * Sets the user credentials for basic authentication.
     *
     * @param userName user name
     * @param password password
     */
    public void setCredentials(final String userName, final String password) {
        // String concatenation turns a null argument into the text "null".
        setCredentialsFromString(userName + ":" + password);
    }

    /**
     * Adds a parameter to the request header.
     *
     * @param name  parameter name
     * @param value value as string
     */
    public void addHeader(final String name, final String value) {
        // Headers are kept in a list, so duplicates are allowed and all of them are sent.
        headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * Executes the request according to request type (POST or GET).
     *
     * @throws Exception
     */
    public void execute() throws Exception {
        // For GET the body is already in the uri. POST without a body sends no entity.
        switch (method) {
            case GET:
                HttpGet request = new HttpGet(uri);

                for (NameValuePair h : headers) {
                    request.addHeader(h.getName(), h.getValue());
                }
                executeRequest(request);
                break;
            case POST:
                HttpPost requestPost = new HttpPost(uri);

                for (NameValuePair h : headers) {
                    requestPost.addHeader(h.getName(), h.getValue());
                }

                if (hasRequestBody) {
                    StringEntity se = new StringEntity(requestBody);
                    requestPost.setEntity(se);
                    LogCat.v(TAG, "RequestData: " + requestBody);
                }
                executeRequest(requestPost);
                break;
            default:
                break;
        }
    }

    /**
     * Executes the given HTTP request and stores status, cookies, headers and body
     * of the response.
     *
     * @param request the request to execute
     */
    private void executeRequest(final HttpUriRequest request) {

        try {
            // A fresh status is set for every call. Failures are never thrown from here. Instead
            // each catch below stores its own status code: 1, 2 or 0.
            responseStatus = new HttpResponseStatus();

            httpClient = HttpClientProvider.getClient();
            // Registering this instance as retry handler means retryRequest decides, and it never
            // retries.
            httpClient.setHttpRequestRetryHandler(this);

            // Set credentials if available
            if (hasCredentials) {
                LogCat.v(TAG, "Credentials for user: " + credentials.getUserName());
                httpClient.getParams().setParameter(
                        "http.auth.credential-charset", "UTF-8");
                // Index 0 makes the preemptive interceptor run before the others.
                httpClient.addRequestInterceptor(authInterceptor, 0);
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(uri.getHost(), uri.getPort()), credentials);
            }

            // Set cookie if available
            if (hasCookie) {
                LogCat.v(TAG, "Cookie: " + sessionCookie.toString());
                httpClient.getCookieStore().addCookie(sessionCookie);
            }

            request.setHeader("Accept-Language",
                    Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH));

            LogCat.v(TAG, "RequestHeader: " + Arrays.toString(request.getAllHeaders()));

            HttpResponse httpResponse = httpClient.execute(request);

            // Taken right after the response arrives, before the body is read, so the download
            // time does not skew getServerOffset.
            lastResponseTime = System.currentTimeMillis();

            // Stores every cookie in the client's store, including the session cookie added above.
            storeCookies(httpClient.getCookieStore().getCookies());

            responseStatus.setStatusCode(httpResponse.getStatusLine()
                    .getStatusCode());
            responseStatus.setStatusCodeMessage(httpResponse.getStatusLine()
                    .getReasonPhrase());
            LogCat.v(TAG, "ResponseCode: " + responseStatus.getStatusCode() + " - "
                    + responseStatus.getStatusCodeMessage());

            // Headers are merged into the existing map. For repeated names the last value wins.
            responseHeaders = storeResponseHeaders(httpResponse.getAllHeaders());
            LogCat.v(TAG, "ResponseHeaders: " + responseHeaders.toString());

            // A failure while reading the body falls into the generic catch and replaces the
            // status already set.
            responseBody = readEntity(httpResponse.getEntity());
            LogCat.v(TAG, responseBody);

        } catch (NoHttpResponseException e) {
            // The target server failed to respond with a valid HTTP response.
            responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_HTTP_RESPONSE);
            abortAndReset(request);
            LogCat.stackTrace(TAG, "NoHttpResponseException in " + TAG + ".executeRequest()", e);

        } catch (ConnectTimeoutException e) {
            // A timeout while connecting to an HTTP server or waiting for
            // an
            // available connection from an HttpclientConnectionManager
            responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
            abortAndReset(request);
            LogCat.stackTrace(TAG, "ConnectTimeoutException in " + TAG + ".executeRequest()", e);

        } catch (Exception e) {
            // The exception message may be null.
            responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
            responseStatus.setDetailedMessage(e.getMessage());
            abortAndReset(request);
            LogCat.stackTrace(TAG, "Exception in " + TAG + ".executeRequest()", e);
        }
    }

    private void abortAndReset(final HttpUriRequest request) {
        abort(request);
        reset();
    }

    private void abort(final HttpUriRequest request) {
        if (request != null) {
            request.abort();
        }
    }

    /**
     * Clears cookies and shuts down the connection manager, after which this client cannot send
     * again. The next execute fetches a client from the provider anew. Before the first execute
     * this does nothing.
     */
    public void reset() {
        if (httpClient != null) {
            httpClient.getCookieStore().clear();
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the content of the given entity and returns it as string.
     *
     * @param entity response entity, may be null
     * @throws IOException
     * @throws IllegalStateException
     */
    protected String readEntity(final HttpEntity entity) throws IllegalStateException,
            IOException {
        // A null entity, such as a response without a body, yields an empty string.
        String httpResponse = "";
        if (entity != null) {
            InputStream instream = entity.getContent();
            httpResponse = readStream(instream);
            instream.close();
        }
        return httpResponse;
    }

    /**
     * Reads the content of the given response stream and returns the result as
     * string.
     *
     * @param inputStream
     * @return responsePayload
     */
    protected String readStream(final InputStream inputStream) {
        return HttpClientProvider.readInputStream(inputStream);
    }

    /**
     * Copies the given headers into the response header map.
     *
     * @param allHeaders
     * @return the response header map
     */
    private HashMap<String, String> storeResponseHeaders(final Header[] allHeaders) {
        // A null array is ignored. The returned map is the field itself, not a copy.
        if (allHeaders != null) {
            for (Header header : allHeaders) {
                responseHeaders.put(header.getName(), header.getValue());
            }
        }
        return responseHeaders;
    }

    /**
     * Always false, whatever executionCount is.
     */
    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // no retries, a request without response should fail
        return false;
    }
}
