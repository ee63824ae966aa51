package com.ixvatro.common.http;

import android.util.Xml;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * An HTTP request over the JVM's networking. start() sends it on a worker thread (see
 * RequestManager) and tells the listener: onResponseReceived for a 2xx answer, else onAborted
 * with the return code set (HTTP status, or NO_CONNECTION, TIMEOUT). Requests that build their
 * own URL override generateUrl(); those that handle the answer themselves use the static
 * request(url, listener), whose transport they abort along with themselves.
 */
public class HttpRequest {

	public static final int NO_RESPONSE = -1;
	public static final int NO_CONNECTION = -2;
	public static final int TIMEOUT = -3;
	public static final int PARSE_ERROR = -4;

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public static int CONNECTION_TIMEOUT = 30000;
	/**
	 * The EFA's base URL (set by AppConfig.init).
	 */
	public static String BASE_URL = null;
	/**
	 * Charset of parameters in URLs.
	 */
	public static String URL_CHARSET_NAME = "UTF-8";
	/**
	 * Encoding with which XML answers are read.
	 */
	public static Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;

	private IHttpListener listener;
	private LiveUpdateListener liveListener;
	private String url = null;
	private String baseUrl = null;
	private String tag = null;
	private volatile boolean active = false;
	private volatile int returnCode = NO_RESPONSE;
	private byte[] response = null;
	private String responseCharset = null;
	private int maxRetries = 0;
	private long lastServerContact = -1;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private volatile HttpURLConnection connection;
	private volatile HttpRequest transport;

	public HttpRequest(IHttpListener listener) {
		this.listener = listener;
	}

	/**
	 * GETs the URL and calls the listener with the transport request, which holds the answer. When
	 * the listener is itself a request, it keeps the transport: aborting it aborts the transport,
	 * and its retry count applies.
	 */
	public static void request(String url, IHttpListener listener) {
		HttpRequest transport = new HttpGetRequest(url, listener);
		if (listener instanceof HttpRequest) {
			HttpRequest owner = (HttpRequest) listener;
			owner.transport = transport;
			transport.maxRetries = owner.maxRetries;
			transport.headers.putAll(owner.headers);
		}
		transport.start();
	}

	/**
	 * A parameter value for a URL, encoded in URL_CHARSET_NAME.
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}

	/**
	 * Parses XML with a namespace-aware SAX parser, reading it in XML_ENCODING.
	 * 
	 * @return false when the document could not be read (the handler has what it got so far)
	 */
	public static boolean parseXmlResponse(InputStream in, DefaultHandler handler) {
		if (in == null)
			return false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(in);
			if (XML_ENCODING != null)
				source.setEncoding(XML_ENCODING.name().replace('_', '-'));
			parser.parse(source, handler);
			return true;
		} catch (Exception e) {
			MDVLogger.w("HttpRequest", "XML answer not readable: " + e);
			return false;
		}
	}

	public static boolean parseXmlResponse(byte[] data, DefaultHandler handler) {
		return data != null && parseXmlResponse(new ByteArrayInputStream(data), handler);
	}

	/**
	 * The whole stream, null when it is null or cannot be read.
	 */
	public static byte[] readStreamToArray(InputStream in) {
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Sends the request.
	 */
	public void start() {
		setActive(true);
		RequestManager.getInstance().execute(this);
	}

	/**
	 * start() with another URL.
	 */
	public void start(String url) {
		this.url = url;
		start();
	}

	/**
	 * Stops the request and its transport; neither calls its listener afterwards.
	 */
	public void abort() {
		active = false;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
		HttpRequest t = transport;
		if (t != null && t != this)
			t.abort();
	}

	/**
	 * Runs the request on the calling thread, repeating a failed connection up to maxRetries
	 * times, and tells the listener.
	 */
	void perform() {
		if (!active)
			return;
		String target;
		try {
			target = generateUrl();
		} catch (Exception e) {
			MDVLogger.e("HttpRequest", "No URL", e);
			target = null;
		}
		int attempt = 0;
		while (true) {
			int code = target == null ? NO_CONNECTION : send(target);
			if (!active)
				return;
			returnCode = code;
			if (code >= 200 && code < 300) {
				active = false;
				if (listener != null)
					listener.onResponseReceived(this);
				return;
			}
			if ((code == NO_CONNECTION || code == TIMEOUT) && attempt < maxRetries && target != null) {
				attempt++;
				if (listener instanceof IHttpStateListener)
					((IHttpStateListener) listener).onRetry(this, attempt, maxRetries);
				continue;
			}
			active = false;
			if (listener != null)
				listener.onAborted(this);
			return;
		}
	}

	private int send(String target) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(target).openConnection();
			connection = c;
			c.setConnectTimeout(CONNECTION_TIMEOUT);
			c.setReadTimeout(CONNECTION_TIMEOUT);
			c.setRequestMethod(getMethod());
			for (Map.Entry<String, String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
			byte[] body = getBody();
			if (body != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			lastServerContact = System.currentTimeMillis();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			response = in == null ? new byte[0] : readStreamToArray(in);
			if (in != null)
				in.close();
			if (response == null)
				return active ? TIMEOUT : status;
			responseCharset = charsetOf(c.getContentType());
			return status;
		} catch (SocketTimeoutException e) {
			return TIMEOUT;
		} catch (IOException e) {
			return NO_CONNECTION;
		} finally {
			connection = null;
			if (c != null)
				c.disconnect();
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType == null)
			return null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("charset="))
				return part.substring(8).replace("\"", "").trim();
		}
		return null;
	}

	protected String getMethod() {
		return "GET";
	}

	/**
	 * Body to send, null for none.
	 */
	protected byte[] getBody() {
		return null;
	}

	/**
	 * The URL to request; by default the one given, else the base URL.
	 */
	public String generateUrl() {
		return url != null ? url : getBaseUrl();
	}

	void setUrl(String url) {
		this.url = url;
	}

	public String getBaseUrl() {
		return baseUrl != null ? baseUrl : BASE_URL;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * A text for the user about a failed request with this return code: no connection, an
	 * unreadable answer, a client-side error or timeout (4xx), a server error (5xx).
	 */
	public MDVHttpRequestError getError(int code) {
		String kind;
		if (code == PARSE_ERROR)
			kind = "Parsing";
		else if (code == TIMEOUT || (code >= 400 && code < 500))
			kind = "Http4xx";
		else if (code >= 500)
			kind = "Http5xx";
		else
			kind = "NoConnectionToServer";
		return new MDVHttpRequestError(code, I18n.get("Error_" + kind + ".Header"), I18n.get("Error_" + kind + ".Description"));
	}

	/**
	 * The answer's body; empty when there is none.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(response != null ? response : new byte[0]);
	}

	public byte[] getResponse() {
		return response;
	}

	/**
	 * The body as text in the charset of its content type, else UTF-8.
	 */
	public String getResponseAsString() throws IOException {
		if (response == null)
			throw new IOException("No response, return code " + returnCode);
		return new String(response, responseCharset != null ? responseCharset : "UTF-8");
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public IHttpListener getListener() {
		return listener;
	}

	public void setListener(IHttpListener listener) {
		this.listener = listener;
	}

	public void setHttpListener(IHttpListener listener) {
		setListener(listener);
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * When the server last answered this request, -1 if it never did.
	 */
	public long getLastServerContact() {
		HttpRequest t = transport;
		return t != null && t != this ? t.lastServerContact : lastServerContact;
	}
}
