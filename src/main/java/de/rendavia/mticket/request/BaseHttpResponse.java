package de.rendavia.mticket.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.requestclient.HttpClientProvider;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * BaseHttpResponse provides functionality to easy get the responseBody as String
 * including the response state and the headers
 * 
 */
public class BaseHttpResponse implements Parcelable {
    private HttpResponseStatus mResponseStatus;
    private String mBody;
    protected Bundle mHeaders;

    /**
     * 
     * @param httpResponse
     * @throws Exception
     */
    public BaseHttpResponse(HttpResponse httpResponse) throws Exception {
        // Status and headers are copied before the body is read. The body stream is fully read and
        // closed here, so the response can be kept after the connection is done.
        mResponseStatus = new HttpResponseStatus();
        mResponseStatus.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        mResponseStatus.setStatusCodeMessage(httpResponse.getStatusLine().getReasonPhrase());
        // Headers go into a Bundle keyed by exact name. A repeated header keeps only its last
        // value, and lookups are case-sensitive.
        mHeaders = getHeaders(httpResponse.getAllHeaders());
        mBody = getResponseContent(httpResponse);

        LogCat.v(BaseHttpRequest.TAG, mResponseStatus.getStatusCode()
                        + " - " + mResponseStatus.getStatusCodeMessage());
    }

    /**
     * 
     * @param in
     *               Parcel
     */
    private BaseHttpResponse(Parcel in) {
        // The read order must stay the same as in writeToParcel: status, headers, body.
        mResponseStatus = in.readParcelable(HttpResponseStatus.class.getClassLoader());
        mHeaders = in.readBundle();
        mBody = in.readString();
    }

    /**
     * extracting server time form respone header
     * 
     * @param request_timestamp
     */
    public long getServerTimeOffset(long request_timestamp) {
        long result_offset = 0L;
        // A null dateStr makes parse throw. The catch below then returns an offset of 0.
        final String dateStr = getResponseHeaderByName("Date");
        Date dateDe = new Date();

        // Generate Date from the Date header
        try {
            // The English locale lets day and month names such as "Tue" and "Jan" parse regardless
            // of the device language.
            final SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            dateDe = formatter.parse(dateStr);
            result_offset = dateDe.getTime() - request_timestamp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result_offset;
    }

    /**
     * 
     * @return
     */
    public HttpResponseStatus getHttpResponseStatus() {
        return mResponseStatus;
    }

    /**
     * returns the body of the response as String
     * 
     * @return the response body
     */
    public String getResponseBody() {
        return mBody;
    }

    /**
     * Get a header value by its key. Returns null if no header with this name exists.
     * 
     * @param name
     * @return
     */
    public String getResponseHeaderByName(String name) {
        if (mHeaders != null && mHeaders.containsKey(name)) {
            return mHeaders.getString(name);
        } else {
            return null;
        }
    }

    /**
     * returns the content (body) of the http-response object as string
     * 
     * @param httpResponse
     * @return
     * @throws Exception
     */
    public String getResponseContent(HttpResponse httpResponse) throws Exception {
        final HttpEntity entity = httpResponse.getEntity();
        // A response without an entity gives "" rather than null.
        String response = "";
        if (entity != null) {
            InputStream instream = entity.getContent();

            try {
                response = HttpClientProvider.readStream(instream);
            } finally {
                instream.close();
            }
        }
        return response;
    }

    /**
     * generates the headers Bundle from the headers array
     * 
     * @param headers
     * @return
     */
    public Bundle getHeaders(Header[] headers) {
        final Bundle bundle = new Bundle();
        for (int i = 0; i < headers.length; i++) {
            bundle.putString(headers[i].getName(), headers[i].getValue());
        }
        LogCat.v(BaseHttpRequest.TAG, bundle.toString());
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must stay the same as in the private Parcel constructor.
        out.writeParcelable(mResponseStatus, 0);
        out.writeBundle(mHeaders);
        out.writeString(mBody);
    }

    public static final Parcelable.Creator<BaseHttpResponse> CREATOR = new Parcelable.Creator<BaseHttpResponse>() {
        public BaseHttpResponse createFromParcel(Parcel in) {
            return new BaseHttpResponse(in);
        }

        public BaseHttpResponse[] newArray(int size) {
            return new BaseHttpResponse[size];
        }
    };

}
