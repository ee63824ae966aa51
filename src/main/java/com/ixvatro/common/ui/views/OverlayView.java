package com.ixvatro.common.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvatro.common.commands.OverlayActionListener;

/**
 * A view that an OverlayController shows over the screen. It hears when it comes to the front and
 * when it goes to the background, and tells its listener what the user wants.
 */
public class OverlayView extends FrameLayout {

	/** Runs code on the UI thread. */
	protected final Handler UI = new Handler(Looper.getMainLooper());
	private OverlayActionListener overlayListener;

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OverlayActionListener getOverlayListener() {
		return overlayListener;
	}

	public void setOverlayListener(OverlayActionListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/**
	 * The view is shown now.
	 */
	public void onComingToFront() {
	}

	/**
	 * The view is hidden now.
	 */
	public void onGoingInBackground() {
	}
}
