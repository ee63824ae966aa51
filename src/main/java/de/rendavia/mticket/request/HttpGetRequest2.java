package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.ticketkauf.productlist.view.ProductListParseException;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Provides common methods for a basic HTTP-Get-Request.<br>
 * Every derived GetRequest could override {@link #createResponseObject(BaseHttpResponse)}
 * to parse the response to an Objekt created in <T>.<br>
 * <br>
 * An HttpGetRequest can, for example, be used as follows:<br>
 * <code>HttpGetRequest2<Boolean> getRequest = new HttpGetRequest2<Boolean>(context, uri) {<br>
 *          @Override<br>
 *          public Boolean createResponseObject(BaseHttpResponse httpResponse) {<br>
 *              return true;<br>
 *          }<br>
 *      };
 *      Boolean success = getRequest.execute();</code> 
 * 
 * @param <T>
 */
public abstract class HttpGetRequest2<T> extends BaseHttpRequest<T> {


    /**
     * HttpGetRequest can be used by instantiating it as the following example shows:<br>
     * HttpGetRequest2<Object> getRequest = new HttpGetRequest2<Object>(context, uri){<br>
     *      @Override<br>
     *      public Object createResponseObject(BaseHttpResponse httpResponse) {<br>
     *          return null;<br>
     *      }<br>
     *  }
     *  
     * @param context For the super constructor (BaseHTTPRequest) 
     * @param uri The URI of the request.
     * @throws Exception
     */
    public HttpGetRequest2(Context context, URI uri) throws Exception {
        super(context, uri);
    }
    
    /**
     * Processes the StatusCode of the response. If the status code is 401 (Unauthorized)
     * a ProductListParseException will be thrown.
     * 
     * @param status The HttpResponseStatus of the response.
     * @throws Exception
     */
    @Override
    protected void processResponse(HttpResponseStatus status) throws Exception {
        // Only 401 is handled here. Every other status, including server errors, passes through to
        // createResponseObject.
        int responseCode = status.getStatusCode();
        switch (responseCode) {
            case HttpStatus.SC_UNAUTHORIZED:
                // Throwing here makes execute throw as well, so no response object is built.
                throw new ProductListParseException();
        }
    }
    
    @Override
    protected T createResponseObject(BaseHttpResponse response) {
    	 // The default response object is null. Subclasses override this method to parse the body.
    	 return null;
    }

    /**
     * Creates a HttpGet object. For more information see: <br>
     * {@link BaseHttpRequest#getRequest(URI)}
     */
    @Override
    protected HttpUriRequest getRequest(URI uri) {
        return new HttpGet(uri);
    }

    @Override
    protected boolean addHtaccessData() {
        // GET requests always add the htaccess credentials of the active backend. This runs inside
        // the base constructor.
        return true;
    }
}
