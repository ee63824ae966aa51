package de.rendavia.mticket.request;

import android.content.Context;

import com.google.gson.Gson;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestclient.HttpClientProvider;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * base class which is intended to be extended to provide custom HTTP-Request.
 * It holds the HTTPClient and provides methods to set the authentication and all other needed headers<br> cookie <br> Authentication credentials
 */
public abstract class BaseHttpRequest<ResponseObject> implements HttpRequestRetryHandler {
    public static final String TAG = BaseHttpRequest.class.getSimpleName();

    protected Gson gson = new Gson();

    protected boolean hasCreatedObject = false;

    protected ResponseObject mResponseObject;

    protected DefaultHttpClient mHttpClient;

    protected HttpUriRequest mHttpRequest;

    protected Context mContext;

    /**
     * the BaseHttpRequest creates a {@link DefaultHttpClient} and a request
     * for the given {@link URI}.<br>
     * The request itself is registered as the retry handler of the client.
     * 
     * @param context
     * @param uri
     */
    public BaseHttpRequest(Context context, URI uri) {
        LogCat.v(TAG, " ");
        mContext = context;
        // getRequest is abstract and runs here, during construction. A subclass's getRequest
        // cannot rely on the subclass's own fields, because they are not initialized yet.
        mHttpRequest = getRequest(uri);

        //Set user accept language
        mHttpRequest.setHeader("Accept-Language", Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH));
        // The Accept-Language header above holds only the lower-case language code of the device
        // locale, for example "de", without a region.
        LogCat.v(TAG, "uri:" + uri.toString());
        mHttpClient = HttpClientProvider.createHttpClient();
        // This object is its own retry handler, and retryRequest always returns false. A failed
        // I/O attempt is therefore never repeated by the client.
        mHttpClient.setHttpRequestRetryHandler(this);

        // Try to get HTAccess credentials
        if (addHtaccessData()) {
            // addHtaccessData is also called during construction, so its answer must not depend on
            // subclass fields.
            Backend backend = BackendManager.getActiveBackend();
            List<Backend.HtaccessData> haccessDataList = backend.getHtaccessData();
            for (Backend.HtaccessData htaccess : haccessDataList) {
                // A null host and port -1 match any host and port, so only the realm limits where
                // each backend credential applies.
                AuthScope scope = new AuthScope(null, -1, htaccess.getRealm());
                mHttpClient.getCredentialsProvider().setCredentials(scope, htaccess.getCredentials());
            }
        }
    }

    /**
     * @param context
     * @param uri
     * @param credits
     * @throws Exception
     */
    public BaseHttpRequest(Context context, URI uri, UsernamePasswordCredentials credits)
                    throws Exception {
        this(context, uri);
        setAuthenticationCredentials(credits);
    }

    /**
     * simply adds a header to the request using the given name and value.
     * 
     * @param headerName
     * @param headerValue
     */
    public void setHeader(String headerName, String headerValue) {
            mHttpRequest.addHeader(headerName, headerValue);
        }

    /**
     * This method adds the given Cookie instance to the cookie store of
     * httpRequest.
     *
     * @param cookie
     */
    public void setCookie(Cookie cookie) {
            LogCat.v(TAG, cookie.toString());
            mHttpClient.getCookieStore().addCookie(cookie);
        }

    /**
     * adds authentication Credentials to every request the
     * {@link BaseHttpRequest} sends.
     * 
     * @param username
     * @param pass
     */
    public void setAuthenticationCredentials(String username, String pass) {
            setAuthenticationCredentials(new UsernamePasswordCredentials(username,
                            pass));
        }

    /**
     * Adds authentication credentials to every request the
     * {@link BaseHttpRequest} sends
     * 
     * @param credits
     */
    public void setAuthenticationCredentials(UsernamePasswordCredentials credits) {
            LogCat.v(TAG, credits.getUserName());
            // Credentials are encoded as UTF-8 instead of the client default, so non-ASCII user
            // names and passwords keep their characters.
            mHttpClient.getParams().setParameter("http.auth.credential-charset",
                            HTTP.UTF_8);

            // Index 0 makes preemptiveAuth run before the other request interceptors. Each call
            // adds another copy of the interceptor.
            mHttpClient.addRequestInterceptor(preemptiveAuth, 0);
            // This scope matches only the host and port of the request URI, so preemptiveAuth does
            // not find these credentials for any other target host.
            URI requestUri = mHttpRequest.getURI();
            mHttpClient.getCredentialsProvider().setCredentials(
                            new AuthScope(requestUri.getHost(), requestUri.getPort()), credits);
        }

    /**
     * This methods executes the {@link HttpUriRequest} created in
     * {@link #getRequest(URI)} of derived classes.<br>
     * Before the request is executed all headers of the request are logged and
     * timestamps set.<br>
     * Then the request is executed, timestamps are set and the server offset is
     * stored.<br>
     * A {@link SyncShopCookie} is started with the cookies of the client. <br>
     * Then the method {@link #processResponse(HttpResponseStatus)} will be
     * called and the response object is returned.
     * 
     * @return
     * @throws Exception
     */
    public ResponseObject execute() throws Exception {
        final Header[] headers = mHttpRequest.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            LogCat.v(TAG, "RequestHeader:" + headers[i].getName() + " = " + headers[i].getValue());
        }
        // The start time is taken before sending, so the stored offset includes network latency.
        // For example, a server Date of 1,002,000 ms and a start of 1,000,000 ms give an offset of
        // 2,000 ms.
        final long start_timestamp = System.currentTimeMillis();

        mHttpResponse = new BaseHttpResponse(mHttpClient.execute(mHttpRequest));
        final long stop_timestamp = System.currentTimeMillis();
        LogCat.v(TAG, TAG + " finished. Required time: " + (stop_timestamp - start_timestamp) + "ms");
        final long offset = mHttpResponse.getServerTimeOffset(start_timestamp);
        // The offset is overwritten after every executed request. It becomes 0 when the Date
        // header is missing or cannot be parsed.
        Preferences.saveLong(mContext, Preferences.PrefLabel.SERVER_TIME_OFFSET, offset);

        // Cookie sync starts before processResponse, so it happens even when processResponse
        // throws for a 401.
        SyncShopCookie sct = new SyncShopCookie(mHttpClient.getCookieStore().getCookies());
        sct.execute();
        // If processResponse throws, no response object is built here, but the raw response stays
        // available through getResponse.
        processResponse(mHttpResponse.getHttpResponseStatus());
        return getResponseObject();
    }

    /**
     * Returns the object created from the HTTP response via
     * {@link #createResponseObject(BaseHttpResponse)}. The object is only
     * created once; later calls return the object created before.
     * 
     * @return
     */
    public ResponseObject getResponseObject() {
            // The flag is set before createResponseObject runs. If that call throws, later calls
            // return null instead of trying again.
            if (!hasCreatedObject && mHttpResponse != null) {
                hasCreatedObject = true;
                String responseBody = mHttpResponse.getResponseBody();
                LogCat.v(TAG, "ResponseBody: " + responseBody);
                mResponseObject = createResponseObject(mHttpResponse);
            }
            return mResponseObject;
        }


    /**
     * This method has to create a valid Object of type <code>ResponseObject</code>
     * using the passed {@link BaseHttpResponse}.<br>
     * 
     * @param response
     *            The <code>BaseHttpResponse</code>
     * @return
     */
    protected abstract ResponseObject createResponseObject(BaseHttpResponse response);

    /**
     * Processes the status of the response after {@link #execute()} has
     * received it.
     * 
     * @throws Exception
     */
    protected abstract void processResponse(HttpResponseStatus responseStatus)
            throws Exception;

    /**
     * This method has to return the <code>HttpUriRequest</code>, which needs
     * to have the URI <code>uri</code>. Furthermore, this request has to
     * contain all data which is needed for the request.
     * 
     * @param uri
     *            The <code>URI</code> which has to be contained in the
     *            request.
     * @return The <code>HttpUriRequest</code>, which is needed for
     *         executing the request.
     */
    protected abstract HttpUriRequest getRequest(URI uri);

    /**
     * Returns, if htaccess-data needs to be taken from backend and added to
     * request or not.
     * @return True, if htaccess-data needs to be taken, false otherwise.
     */
    protected abstract boolean addHtaccessData();

    /**
     * httpResponse instance which can be obtained using
     * {@link #getResponse()}<br>
     * it is first instantiated when {@link #execute()} is called.
     */
    private BaseHttpResponse mHttpResponse;

    /**
     * Returns the response received by {@link #execute()}, or null if the
     * request has not been executed yet.
     * 
     * @return
     */
    public BaseHttpResponse getResponse() {
        return mHttpResponse;
    }

    /**
     * checks whether the response of the http-request is "empty". This is the
     * case when the getResonseBody method has the following return values: 1.
     * null 2. "" 3. "{}" 4. "[]"
     * 
     * @return whether the response is empty
     */
    public boolean isEmptyResponse() {
        // A request that has not been executed yet counts as empty.
        boolean response_state = true;
        BaseHttpResponse response = getResponse();
        if (response != null) {
            String response_body = response.getResponseBody();
            if (response_body != null) {
                response_body = response_body.trim();
                // The body is trimmed first, so "  {} " also counts as empty.
                response_state = response_body.length() == 0 || response_body.equals("{}")
                                || response_body.equals("[]");
            }
        }
        return response_state;
    }

    /**
     * Requests are never retried; this method always returns false.
     */
    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            return false;
     }

    /**
     * This Object can be injected to the Header Interceptor of the
     * DefaultHttpClient and allows preemptive authentication.
     */
    HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

        // Sends Basic credentials on the first request instead of waiting for a 401 challenge from
        // the server.
        public void process(HttpRequest request, HttpContext context)
                        throws HttpException, IOException {
            AuthState authState = (AuthState) context
                            .getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context
                            .getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // If no auth scheme avaialble yet, try to initialize it
            // preemptively
            if (authState.getAuthScheme() == null) {
                // The lookup uses the target host and port. Credentials registered with a null
                // host and port -1 still match any target.
                AuthScope authScope = new AuthScope(targetHost.getHostName(),
                                targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    // A scheme the client already negotiated is left untouched. Nothing is set
                    // when no credentials match.
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
    };
}
