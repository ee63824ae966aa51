/*
 * Builds a POST to the active backend's sync URI, with credentials taken from the given string and
 * an empty JSON object as body, then reads the JSON map in the response and returns the list under
 * its first key as the ticket ids.
 */
package de.rendavia.ticketkauf.requestclient;

import com.google.gson.reflect.TypeToken;

import de.rendavia.ticketkauf.backend.BackendManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;

public class SyncTicketIdsRequest extends ApiRequest<LinkedList<String>> {

    @Override
    public LinkedList<String> parseResponse() {
        return getTicketIds();
    }

    public SyncTicketIdsRequest(String auth) {
        super(BackendManager.getActiveBackend().getSyncUri(),
                HttpMethod.POST);
        setCredentialsFromString(auth);
        // Because the method is already POST here, the body is encoded and an X-Api-Signature
        // header is added for it.
        setRequestBody("{}");
    }

    public LinkedList<String> getTicketIds() {
        final Type listType = new TypeToken<HashMap<String, LinkedList<String>>>() {
        }.getType();
        HashMap<String, LinkedList<String>> ticketIds = gson.fromJson(getResponseBody(), listType);
        // An empty map gives an empty list, and with several keys the one first in HashMap order
        // wins.
        return ticketIds.values().iterator().hasNext() ? ticketIds.values().iterator().next()
                : new LinkedList<String>();
    }

}
