package de.rendavia.ticketkauf.productlist.view;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Request ticket data from online source.
 */
public class TicketRequest extends HttpPostRequest2 {

	protected TicketPeer ticketPeer;

	/*
	 * (non-Javadoc)
	 * @see de.rendavia.mticket.request.HttpPostRequest2#createResponseObject(de.rendavia.mticket.request.BaseHttpResponse)
	 */
	@Override
	protected Object createResponseObject(BaseHttpResponse response) {
		// Called by the base request with the HTTP response, and returns the ticket list.
		return parseTickets(response);
	}

	/**
	 * Create a ticket request.
	 *
	 * @param context
	 * @param uri
	 * @param credits
	 * @param rawData
	 * @param ticketPeer Gson adapter to deserialize response objects
	 */
	public TicketRequest(Context context,
	                     URI uri,
	                     UsernamePasswordCredentials credits,
	                     String rawData,
	                     TicketPeer ticketPeer) throws Exception {
		// Public, unlike the other requests, so callers can build a request with a custom URI and
		// body.
		super(context, uri, credits, rawData);
		this.ticketPeer = ticketPeer;
	}

	/**
	 * create a request for the tickets with the given IDs
	 *
	 * @param context
	 * @param credits
	 * @param peer Gson adapter to deserialize response objects
	 * @param ticketIds IDs of tickets to be loaded remotely
	 * @param loadDetails {@code true} if ticket details should be loaded
	 * @return request
	 * @throws Exception
	 */
	public static TicketRequest createForIds(Context context,
	                                         UsernamePasswordCredentials credits,
	                                         TicketPeer peer,
	                                         List<String> ticketIds,
	                                         boolean loadDetails) throws Exception {

		// The body is a JSON object with the ids under tickets and the flag under details.
		final HashMap<Object, Object> postData = new HashMap<Object, Object>();
		postData.put("tickets", ticketIds);
		postData.put("details", loadDetails);
		final String data = ConvertUtils.HashMapToJsonObject(postData);

		// Uses whichever backend is active when the request is created.
		final URI uri = BackendManager.getActiveBackend().getTicketURI();
		return new TicketRequest(context, uri, credits, data, peer);
	}

	/**
	 * create request that loads one specified ticket
	 *
	 * @param context
	 * @param credits
	 * @param peer Gson adapter to deserialize response objects
	 * @param ticket to be loaded remotely
	 * @param loadDetails {@code true} if ticket details should be loaded
	 * @return ticket request object
	 * @throws Exception
	 */
	public static TicketRequest createForTicket(Context context,
	                                            UsernamePasswordCredentials credits,
	                                            TicketPeer peer,
	                                            BaseTicket ticket,
	                                            boolean loadDetails) throws Exception {
		// Set before saving, so the stored ticket carries the same flag that is sent as details.
		ticket.setLoading(loadDetails);

		/* store the ticket with its loading state */
		peer.save(ticket);

		final List<String> tickets = new ArrayList<String>();
		// The purchase id, as a string, is the only identifier sent.
		tickets.add(String.valueOf(ticket.getPurchaseId()));

		// A single-element id list goes through the same path as a batch request.
		return TicketRequest.createForIds(context, credits, peer, tickets, loadDetails);
	}

	/**
	 * parse HTTP response from JSON data.
	 *
	 * @param response
	 * @return converted BaseTicket list.
	 */
	protected List<BaseTicket> parseTickets(BaseHttpResponse response) {
		// Rebuilt on every parse, so each BaseTicket goes through ticketPeer.
		gson = new GsonBuilder().registerTypeAdapter(BaseTicket.class, ticketPeer).create();

		/* do the de-serialization */
		Type type = new TypeToken<HashMap<String, HashMap<String, BaseTicket>>>() {
		}.getType();
		// The parsed two-level map is dropped. The tickets returned are read back from ticketPeer.
		gson.fromJson(response.getResponseBody(), type);

		return ticketPeer.getAllTickets();
	}
}
