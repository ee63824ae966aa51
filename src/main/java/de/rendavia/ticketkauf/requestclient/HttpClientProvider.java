package de.rendavia.ticketkauf.requestclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients of the shop calls and prepares what they send: the body (encoded for the
 * ISO-8859-1 text entity the requests use), its signature for the "X-Api-Signature" header, and the
 * reading of answers. The two request stacks call these jobs by different names.
 */
public final class HttpClientProvider {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 60000;

    private HttpClientProvider() {
    }

    /**
     * A new client for each request: requests add their own credentials and interceptors, and may
     * shut its connection manager down.
     */
    public static DefaultHttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        return client;
    }

    public static DefaultHttpClient getHttpClient() {
        return createHttpClient();
    }

    /** The client of an {@link ApiRequest}; {@link RequestClient#cleanUp()} releases its connection. */
    public static DefaultHttpClient getClient() {
        return RequestClient.register(createHttpClient());
    }

    /**
     * The JSON body with every character outside ASCII written as a JSON escape, so that it stays
     * the same JSON whatever charset carries it.
     */
    public static String convertData(String data) {
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public static String encodeBody(String data) {
        return convertData(data);
    }

    /** Lower-case hex SHA-256 of the body as sent. */
    public static String createSignature(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("ISO-8859-1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String computeSignature(String data) {
        return createSignature(data);
    }

    /** Reads the whole stream as UTF-8 text. */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Like {@link #readStream(InputStream)}, with what could be read when reading fails. */
    public static String readInputStream(InputStream in) {
        try {
            return readStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
