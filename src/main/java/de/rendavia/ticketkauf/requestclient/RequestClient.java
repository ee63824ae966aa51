package de.rendavia.ticketkauf.requestclient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Keeps the clients that {@link ApiRequest}s got from {@link HttpClientProvider#getClient()} until
 * {@link #cleanUp()}, which the service calls after each result: it closes their idle (kept-alive)
 * connections and forgets them. A connection still in use is left alone, and a client that its
 * request has already shut down is skipped.
 */
public final class RequestClient {

    private static final List<DefaultHttpClient> clients = new ArrayList<DefaultHttpClient>();

    private RequestClient() {
    }

    static synchronized DefaultHttpClient register(DefaultHttpClient client) {
        clients.add(client);
        return client;
    }

    public static synchronized void cleanUp() {
        for (DefaultHttpClient client : clients) {
            try {
                client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            } catch (IllegalStateException e) {
                // shut down by ApiRequest.reset() after a failed request: it has no connections left
            }
        }
        clients.clear();
    }
}
