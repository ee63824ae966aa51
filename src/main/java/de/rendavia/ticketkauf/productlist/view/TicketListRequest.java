package de.rendavia.ticketkauf.productlist.view;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticketlist.BaseTicketList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Request the ticket list of a user.
 */
public class TicketListRequest extends HttpPostRequest2 {

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.request.HttpPostRequest2#createResponseObject(de.rendavia.mticket.request.BaseHttpResponse)
     */
    @Override
    protected Object createResponseObject(BaseHttpResponse response) {
        // Called by the base request with the HTTP response, and returns a BaseTicketList.
        return parseTicketList(response);
    }

    /**
     * Constructor is private, use factory methods to instantiate request.
     *
     * @param context
     * @param uri
     * @param credits
     * @param rawData
     */
    private TicketListRequest(Context context, URI uri, UsernamePasswordCredentials credits,
        String rawData) throws Exception {
        super(context, uri, credits, rawData);
    }

    /**
     * create a request for the ticket list
     *
     * @param context
     * @param credits
     * @return request
     * @throws Exception
     */
    public static TicketListRequest create(Context context, UsernamePasswordCredentials credits)
        throws Exception {
        // The body is empty, so the user is identified only through the credentials.
        final String data = "";

        // credits must not be null, because its user name is read here.
        LogCat.v("TicketListRequest", "credits: " + credits.getUserName());

        final URI uri = BackendManager.getActiveBackend().getSyncUri();

        return new TicketListRequest(context, uri, credits, data);
    }

    /**
     * parse from JSON
     *
     * @param response
     * @return response object
     */
    protected BaseTicketList parseTicketList(BaseHttpResponse response) {
        // Uses the inherited gson without registering a peer, unlike the other requests in this
        // package.
        BaseTicketList ticketList =
            gson.fromJson(response.getResponseBody(), BaseTicketList.class);
        return ticketList;
    }
}
