package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Session;
import de.rendavia.ticketkauf.productlist.view.ProductListParseException;
import de.rendavia.ticketkauf.requestclient.HttpClientProvider;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Provides common methods for a basic HTTP-Post-Request.<br>
 * Every derived PostRequest could override {@link #createResponseObject(BaseHttpResponse)}
 * to parse the response to an Objekt created in <T>.<br>
 * <br>
 * An HttpPostRequest can, for example, be used as follows:<br>
 * <code>HttpPostRequest2<Boolean> postRequest = new HttpPostRequest2<Boolean>(context, uri, data) {<br>
 *          @Override<br>
 *          public Boolean createResponseObject(BaseHttpResponse httpResponse) {<br>
 *              return true;<br>
 *          }<br>
 *      };
 *      Boolean success = postRequest.execute();</code> 
 * 
 * @param <T>
 */
public abstract class HttpPostRequest2<T> extends BaseHttpRequest<T>{

    /**
     * HttpPostRequest can be used by instantiating it via the two constructors.<br>
     * The following example shows the first constructor and how to instantiate the HttpPostRequest
     * with an instance of a JSONObject.<br>
     * HttpPostRequest2<Object> postRequest = new HttpPostRequest2<Object>(context, uri, jsonObject){<br>
     *      @Override<br>
     *      public Object createResponseObject(BaseHttpResponse httpResponse) {<br>
     *          return null;<br>
     *      }<br>
     *  }
     *  
     * @param context The Context to set for the super constructor (BaseHTTPRequest) 
     * @param uri The URI of the request.
     * @param raw_data The data send with the request. Convert JSON-Object with JSON.toString() to String.
     */
    public HttpPostRequest2(Context context, URI uri, String raw_data){
        // setData runs after the base constructor, so mHttpRequest already holds the HttpPost from
        // getRequest.
        super(context, uri);
        setData(raw_data);
    }
    
    /**
     * HttpPostRequest can be used by instantiating it via the two constructors.<br>
     * The following example shows the second constructor and how to instantiate the HttpPostRequest
     * with an instance of a JSONObject.<br>
     * HttpPostRequest2<Object> postRequest = new HttpPostRequest2<Object>(context, uri, jsonObject){<br>
     *      @Override<br>
     *      public Object createResponseObject(BaseHttpResponse httpResponse) {<br>
     *          return null;<br>
     *      }<br>
     *  }
     *  
     * @param context The Context to set for the super constructor (BaseHTTPRequest) 
     * @param uri The URI of the request.
     * @param credits For the super constructor when the request needs 
     *                authentification (BaseHTTPRequest) 
     * @param raw_data The data send with the request. Convert JSON-Object with JSON.toString() to String.
     * @throws Exception
     */
    public HttpPostRequest2(Context context, URI uri, UsernamePasswordCredentials credits,
                            String raw_data) throws Exception {
        super(context, uri, credits);
        setData(raw_data);
    }
    
    /**
     * Sets the data contained in the request.<br>
     * The data will also be converted and the new header
     * field "X-Api-Signature" will be set.
     * 
     * @param raw_data The data which will be send with the request.
     */
    private void setData(String raw_data) {
        // Request has to be of type HttpPost (because there are Post Data!)
        if (mHttpRequest instanceof HttpPost) {
            
            // Fall back to an empty JSON object if no data is given
            if (raw_data == null || raw_data.length() == 0) {
                // An empty or null body becomes "{}", so a signature and body are always sent.
                raw_data = "{}";
            }
            // Both the signature and the sent body use the converted text, not raw_data. The
            // signature header must be computed from exactly the bytes placed in the entity.
            String data = HttpClientProvider.convertData(raw_data);
            String sig = HttpClientProvider.createSignature(data);
            // setHeader adds rather than replaces, so a second setData call would send two
            // signature headers.
            setHeader("X-Api-Signature", sig);
            LogCat.v(TAG, data);
            StringEntity se;
            try {
                // StringEntity(String) uses the HttpClient default charset, so characters outside
                // that charset are not sent as given.
                se = new StringEntity(data);
                ((HttpPost) mHttpRequest).setEntity(se);
            } catch (UnsupportedEncodingException e) {}
        } else {
            // Thrown when a subclass's getRequest returns anything other than an HttpPost.
            throw new RuntimeException("mHttpRequest must be of type HttpPost");
        }
    }

    /**
     * Processes the StatusCode of the response. If the status code is 401 (Unauthorized)
     * a logged in user is logged out and a ProductListParseException will be thrown.
     * 
     * @param status The HttpResponseStatus of the response.
     * @throws Exception
     */
    @Override
    protected void processResponse(HttpResponseStatus status) throws Exception {
        int responseCode = status.getStatusCode();
        switch (responseCode) {
            case HttpStatus.SC_UNAUTHORIZED:
                // Unlike GET requests, a 401 on a POST also ends the local session before the
                // exception is thrown.
                if (Session.isUserLoggedIn(mContext)) {
                    Session.logout(mContext);
                }
                throw new ProductListParseException();
        }

    }
    
    /**
     * Creates a HttpPost object. For more information see: <br>
     * {@link BaseHttpRequest#getRequest(URI)}
     */
    @Override
    protected HttpUriRequest getRequest(URI uri) {
        return new HttpPost(uri);
    }
    
    @Override
    protected boolean addHtaccessData() {
        // POST requests never add backend htaccess credentials. Only credentials given to the
        // constructor are used.
        return false;
    }

}
