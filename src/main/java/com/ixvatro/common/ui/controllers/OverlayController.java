package com.ixvatro.common.ui.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * Shows one overlay view at a time in a container, sliding it in and out with the given
 * animations.
 */
public class OverlayController {

	public interface OverlayControllerListener {
		void onOverlayHidden(OverlayController overlayController);

		void onOverlayShowing(OverlayController overlayController);

		/**
		 * Another overlay replaced the shown one.
		 */
		void onOverlayStateChanged(OverlayView view);
	}

	private final ViewGroup container;
	private OverlayControllerListener listener;
	private OverlayView shown;
	private int inAnimation, outAnimation;

	public OverlayController(ViewGroup container) {
		this.container = container;
	}

	public void setListener(OverlayControllerListener listener) {
		this.listener = listener;
	}

	/**
	 * @param in animation resource for showing an overlay, 0 for none
	 * @param out animation resource for hiding it, 0 for none
	 */
	public void setAnimations(int in, int out) {
		inAnimation = in;
		outAnimation = out;
	}

	public boolean isShowing() {
		return shown != null;
	}

	/**
	 * Shows the view in place of the shown one.
	 */
	public void pushView(OverlayView view, boolean animated) {
		OverlayView previous = shown;
		if (previous == view)
			return;
		if (previous != null) {
			previous.onGoingInBackground();
			container.removeView(previous);
		}
		if (view.getParent() == null)
			container.addView(view);
		view.setVisibility(View.VISIBLE);
		if (animated && inAnimation != 0)
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), inAnimation));
		shown = view;
		view.onComingToFront();
		if (listener != null) {
			if (previous != null)
				listener.onOverlayStateChanged(view);
			listener.onOverlayShowing(this);
		}
	}

	/**
	 * Hides the shown view, if any.
	 */
	public void hide(boolean animated) {
		final OverlayView view = shown;
		if (view == null)
			return;
		shown = null;
		view.onGoingInBackground();
		if (animated && outAnimation != 0) {
			Animation out = AnimationUtils.loadAnimation(view.getContext(), outAnimation);
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (shown != view)
						container.removeView(view);
				}
			});
			view.startAnimation(out);
		} else {
			container.removeView(view);
		}
		if (listener != null)
			listener.onOverlayHidden(this);
	}
}
