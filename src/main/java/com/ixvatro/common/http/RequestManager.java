package com.ixvatro.common.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests off the UI thread. Requests started with start() run at once, each on a worker
 * of their own. Requests handed to enqueue() (many small ones of one screen, e.g. map tiles) wait
 * in a queue served by a few workers; clearQueue() forgets those that have not started, which
 * leaves running and directly started requests of other owners untouched.
 */
public class RequestManager {

	private static final int QUEUE_WORKERS = 4;

	private static RequestManager instance;

	private final ExecutorService direct = Executors.newCachedThreadPool(daemon("http"));
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final ThreadPoolExecutor queued = new ThreadPoolExecutor(QUEUE_WORKERS, QUEUE_WORKERS, 30, TimeUnit.SECONDS, queue,
			daemon("http-queue"));

	public static synchronized RequestManager getInstance() {
		if (instance == null)
			instance = new RequestManager();
		return instance;
	}

	private RequestManager() {
		queued.allowCoreThreadTimeOut(true);
	}

	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	void execute(HttpRequest request) {
		direct.execute(new Job(request));
	}

	/**
	 * Queues a request; it starts when a queue worker is free.
	 */
	public void enqueue(HttpRequest request) {
		request.setActive(true);
		queued.execute(new Job(request));
	}

	/**
	 * Drops the queued requests that have not started yet; they are marked inactive and call back
	 * nobody.
	 */
	public void clearQueue() {
		List<Runnable> dropped = new ArrayList<Runnable>();
		queue.drainTo(dropped);
		for (Runnable r : dropped)
			((Job) r).request.setActive(false);
	}

	private static class Job implements Runnable {
		final HttpRequest request;

		Job(HttpRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			request.perform();
		}
	}
}
