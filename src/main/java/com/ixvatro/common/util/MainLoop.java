/*
 * Runs its heartbeat as a Runnable that reposts itself on the main looper. The first addListener
 * starts it, and removing the last listener stops it. The listener list and the running flag are
 * guarded by the instance lock.
 */
package com.ixvatro.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's heartbeat: while listeners are registered, each is called on the UI thread once a
 * second with the milliseconds since the previous beat.
 */
public class MainLoop {

	public interface HeartbeatListener {
		void onHeartbeat(long sinceLastHeartbeat);
	}

	public static final long INTERVAL = 1000;

	private static MainLoop instance;

	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long lastBeat;
	private boolean running = false;

	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// The gap is measured rather than assumed. A beat that runs 250 ms late reports 1250,
			// not INTERVAL.
			long since = now - lastBeat;
			lastBeat = now;
			List<HeartbeatListener> toCall;
			synchronized (MainLoop.this) {
				// The copy lets a listener remove itself or others inside onHeartbeat without
				// disturbing this loop.
				toCall = new ArrayList<HeartbeatListener>(listeners);
			}
			for (HeartbeatListener l : toCall)
				l.onHeartbeat(since);
			synchronized (MainLoop.this) {
				// Checked under the lock, so a removeListener call made during the callbacks stops
				// the loop instead of scheduling one more beat.
				if (running)
					handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public static synchronized MainLoop getInstance() {
		if (instance == null)
			instance = new MainLoop();
		return instance;
	}

	public synchronized void addListener(HeartbeatListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
		if (!running) {
			running = true;
			// Resetting lastBeat here keeps the first beat after a restart from reporting the
			// whole idle period.
			lastBeat = SystemClock.uptimeMillis();
			handler.postDelayed(beat, INTERVAL);
		}
	}

	public synchronized void removeListener(HeartbeatListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && running) {
			running = false;
			handler.removeCallbacks(beat);
		}
	}
}
