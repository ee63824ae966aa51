package com.ixvatro.common.util;

import android.content.Context;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that unlocks hidden (debug) settings when it is tapped TAPS times in a row, each
 * tap within TAP_INTERVAL ms of the previous one. A pause breaks the sequence and is reported as
 * an error.
 */
public class SecretLockPreference extends Preference {

	public interface UnlockListener {
		void onUnlocked();

		void onError();
	}

	public static final int TAPS = 7;
	public static final long TAP_INTERVAL = 1500;

	private UnlockListener listener;
	private int taps = 0;
	private long lastTap = 0;

	public SecretLockPreference(Context context) {
		super(context);
	}

	public SecretLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecretLockPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(UnlockListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onClick() {
		super.onClick();
		long now = SystemClock.uptimeMillis();
		if (taps > 0 && now - lastTap > TAP_INTERVAL) {
			taps = 0;
			if (listener != null)
				listener.onError();
		}
		lastTap = now;
		taps++;
		if (taps >= TAPS) {
			taps = 0;
			if (listener != null)
				listener.onUnlocked();
		}
	}
}
