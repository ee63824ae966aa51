package com.ixvatro.common.appevents;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's queue of events that parts hand over for later handling (e.g. a ticketing system
 * that reports a purchase while no screen listens).
 */
public class AppEventsQueue {

	private static AppEventsQueue instance;

	private final ConcurrentLinkedQueue<Object> events = new ConcurrentLinkedQueue<Object>();

	public static synchronized AppEventsQueue getInstance() {
		if (instance == null)
			instance = new AppEventsQueue();
		return instance;
	}

	public void add(Object event) {
		events.add(event);
	}

	/**
	 * The oldest event, removed from the queue; null when it is empty.
	 */
	public Object poll() {
		return events.poll();
	}
}
