package com.ixvatro.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import android.app.Application;

import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

/** The HTTP classes against a small server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {

	private HttpServer server;
	private String base;
	/**
	 * Handler threads add entries while the test thread reads them.
	 */
	private final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * volatile, because handler threads read the value that tests set.
	 */
	private volatile long delay = 0;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				// A missing query, an empty body or a missing header shows as "null" or as
				// nothing; for example, a GET with a query gives "GET name=...  null" with two
				// spaces.
				received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body + " "
						+ ex.getRequestHeaders().getFirst("X-Test"));
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// An interrupted wait returns without sending any answer.
					return;
				}
				int status = ex.getRequestURI().getPath().equals("/fail") ? 500 : 200;
				byte[] answer = ("answer to " + ex.getRequestURI().getPath()).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				ex.sendResponseHeaders(status, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		// A cached pool serves requests concurrently, so one slow request does not hold back the
		// others.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Both fields are static; they are reset so that a test changing them leaves no trace in
		// later tests.
		HttpRequest.CONNECTION_TIMEOUT = 30000;
		HttpRequest.URL_CHARSET_NAME = "UTF-8";
	}

	/** Records the calls it gets. */
	static class Recorder implements IHttpStateListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile HttpRequest result;
		volatile boolean aborted;
		/**
		 * Holds the number of the latest retry that was reported.
		 */
		volatile int retries;

		@Override
		public void onResponseReceived(HttpRequest request) {
			result = request;
			done.countDown();
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onAborted(HttpRequest request) {
			result = request;
			aborted = true;
			done.countDown();
		}

		@Override
		public void onRetry(HttpRequest request, int retry, int totalRetries) {
			retries = retry;
		}

		void await() throws InterruptedException {
			// Fails if neither onResponseReceived nor onAborted arrives within 10 s.
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void getSendsParametersInTheConfiguredCharset() throws Exception {
		HttpRequest.URL_CHARSET_NAME = "ISO-8859-1";
		Recorder r = new Recorder();
		HttpRequest.request(base + "/get?name=" + HttpRequest.encode("Königstraße"), r);
		r.await();
		assertFalse(r.aborted);
		assertEquals(200, r.result.getReturnCode());
		assertEquals("answer to /get", r.result.getResponseAsString());
		// In ISO-8859-1, ö and ß are each one byte, %F6 and %DF; in UTF-8 they would be two bytes
		// each, such as %C3%B6.
		assertEquals("GET name=K%F6nigstra%DFe  null", received.get(0));
	}

	@Test
	public void postSendsBodyAndHeaders() throws Exception {
		Recorder r = new Recorder();
		HttpPostRequest post = new HttpPostRequest(base + "/post", "<a>ü</a>", r);
		post.addHeader("X-Test", "yes");
		post.start();
		r.await();
		assertEquals("answer to /post", r.result.getResponseAsString());
		// The query is null because the URL has none.
		assertEquals("POST null <a>ü</a> yes", received.get(0));
	}

	@Test
	public void errorStatusAbortsWithTheStatus() throws Exception {
		Recorder r = new Recorder();
		HttpRequest.request(base + "/fail", r);
		r.await();
		assertTrue(r.aborted);
		assertEquals(500, r.result.getReturnCode());
		assertEquals("Serverfehler", r.result.getError(500).getHeader());
		// getError also takes the codes HttpRequest defines itself, such as NO_CONNECTION, as well
		// as HTTP statuses.
		assertEquals("Keine Verbindung", r.result.getError(HttpRequest.NO_CONNECTION).getHeader());
	}

	@Test
	public void timeoutIsRetriedThenReported() throws Exception {
		HttpRequest.CONNECTION_TIMEOUT = 300;
		// The server answers after 1500 ms, well past the 300 ms timeout, so both attempts time
		// out.
		delay = 1500;
		Recorder r = new Recorder();
		HttpGetRequest request = new HttpGetRequest(base + "/slow", r);
		request.setMaxRetries(1);
		request.start();
		r.await();
		assertTrue(r.aborted);
		assertEquals(HttpRequest.TIMEOUT, r.result.getReturnCode());
		// With one retry allowed, onRetry reports 1, the server sees two requests, and then the
		// request aborts with TIMEOUT.
		assertEquals(1, r.retries);
		assertEquals(2, received.size());
	}

	@Test
	public void abortedRequestCallsNobody() throws Exception {
		delay = 500;
		Recorder r = new Recorder();
		HttpGetRequest request = new HttpGetRequest(base + "/slow", r);
		request.start();
		Thread.sleep(200);
		request.abort();
		// The server would answer at about 500 ms; no callback within 1.5 s shows that an aborted
		// request reports nothing, not even onAborted.
		assertFalse(r.done.await(1500, TimeUnit.MILLISECONDS));
		assertFalse(request.isActive());
	}

	@Test
	public void clearQueueDropsOnlyQueuedRequestsNotStarted() throws Exception {
		delay = 400;
		Recorder direct = new Recorder();
		// Started directly, not through the queue, so clearQueue must not touch it.
		new HttpGetRequest(base + "/direct", direct).start();
		Recorder[] queued = new Recorder[8];
		for (int i = 0; i < queued.length; i++) {
			queued[i] = new Recorder();
			RequestManager.getInstance().enqueue(new HttpGetRequest(base + "/tile" + i, queued[i]));
		}
		Thread.sleep(150);
		RequestManager.getInstance().clearQueue();
		direct.await();
		assertFalse(direct.aborted);
		int answered = 0;
		for (Recorder q : queued) {
			if (q.done.await(2, TimeUnit.SECONDS))
				answered++;
		}
		// Exactly four of the eight queued requests are expected to have started before
		// clearQueue, and only those get answers.
		assertEquals(4, answered);
	}
}
