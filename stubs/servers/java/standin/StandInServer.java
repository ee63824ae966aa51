package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the app talks to (they can't be had here): one HTTP server
 * on port 80 of the loopback address that the hosts setting gives the registered names (stubs/hosts,
 * -Djdk.net.hosts.file: 127.0.0.1), handing each request to the stand-in registered for its Host
 * header.
 */
public final class StandInServer {

    public static final int PORT = Integer.getInteger("standin.port", 80);

    /** Per host, the handlers by path prefix. */
    private static final Map<String, NavigableMap<String, HttpHandler>> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StandInServer() {
    }

    /** Serves {@code handler} for requests to {@code host}, starting the server when it isn't running. */
    public static synchronized void register(String host, HttpHandler handler) throws IOException {
        register(host, "/", handler);
    }

    /**
     * Serves {@code handler} for the requests to {@code host} whose path starts with {@code pathPrefix}
     * (the longest registered prefix wins), starting the server when it isn't running.
     */
    public static synchronized void register(String host, String pathPrefix, HttpHandler handler) throws IOException {
        HANDLERS.computeIfAbsent(host.toLowerCase(), h -> new ConcurrentSkipListMap<>()).put(pathPrefix, handler);
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), PORT), 50);
            s.createContext("/", StandInServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            throw new IOException(host + ":" + PORT + " is taken: is another stand-in server running?", e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        NavigableMap<String, HttpHandler> handlers = host == null ? null : HANDLERS.get(host.toLowerCase());
        HttpHandler handler = null;
        String path = exchange.getRequestURI().getPath();
        if (handlers != null) {
            for (Map.Entry<String, HttpHandler> e : handlers.descendingMap().entrySet()) {
                if (path.startsWith(e.getKey())) {
                    handler = e.getValue();
                    break;
                }
            }
        }
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for " + host + path).getBytes("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
