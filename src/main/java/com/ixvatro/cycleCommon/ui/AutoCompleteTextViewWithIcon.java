/*
 * Keeps one right-hand compound drawable in step with three flags: waiting, a warning message, and
 * whether a clear button is allowed. Every setter and every text change calls updateIcon, which
 * picks the icon by priority. onTouchEvent treats touches within the icon's width at the right
 * edge as taps on the icon.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.ixvatro.cycleCommon.R;

/**
 * Place input with one icon at its right end: a waiting icon while suggestions are searched, a
 * warning icon when the search failed (a tap shows the message), else, while enabled and the
 * field holds text, a clear button. The listener hears of every change of the text.
 */
public class AutoCompleteTextViewWithIcon extends AutoCompleteTextView {

	public interface TextBoxListener {
		void onTextChanged(AutoCompleteTextView source, String newContent);
	}

	private TextBoxListener listener = null;
	private boolean waiting = false;
	/**
	 * Non-null means a warning is shown. showWaitingIcon clears it, so a new search drops an old
	 * failure.
	 */
	private String warning = null;
	private boolean clearButtonVisible = false;

	public AutoCompleteTextViewWithIcon(Context context) {
		super(context);
		init();
	}

	public AutoCompleteTextViewWithIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoCompleteTextViewWithIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The icon is refreshed on every edit because the clear button depends on the text
				// being non-empty. The listener then gets the full new text.
				updateIcon();
				if (listener != null)
					listener.onTextChanged(AutoCompleteTextViewWithIcon.this, s.toString());
			}
		});
	}

	public void setListener(TextBoxListener listener) {
		this.listener = listener;
	}

	public void showWaitingIcon() {
		waiting = true;
		warning = null;
		updateIcon();
	}

	public void hideWaitingIcon() {
		waiting = false;
		updateIcon();
	}

	public void showWarningIcon(String message) {
		warning = message;
		updateIcon();
	}

	public void hideWarningIcon() {
		// Redraws only when a warning was actually set.
		if (warning != null) {
			warning = null;
			updateIcon();
		}
	}

	public void setClearButtonVisibility(boolean visible) {
		clearButtonVisible = visible;
		updateIcon();
	}

	private void updateIcon() {
		// Priority is waiting, then warning, then the clear button, which needs both its flag and
		// non-empty text. 0 means no icon.
		int icon = 0;
		if (waiting)
			icon = R.drawable.progressbar_spinner;
		else if (warning != null)
			icon = R.drawable.error_notify;
		else if (clearButtonVisible && length() > 0)
			icon = R.drawable.routingui_clear_input;
		// The left, top and bottom drawables are kept and only index 2, the right one, is
		// replaced. Bounds must be set because setCompoundDrawables, unlike the
		// WithIntrinsicBounds variant, uses the drawable's own bounds.
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = icon == 0 ? null : getResources().getDrawable(icon, null);
		if (right != null)
			right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
		setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
	}

	/**
	 * A tap on the icon shows the warning or clears the field.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		// The hit zone is the icon's width inside the right padding. For a 300 px wide view with
		// 10 px right padding and a 40 px icon, x from 250 counts. While waiting, touches fall
		// through to normal handling.
		if (right != null && !waiting && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (warning != null)
					Toast.makeText(getContext(), warning, Toast.LENGTH_LONG).show();
				else
					setText("");
			}
			// Every event in the zone is consumed, not only ACTION_UP, so the text field's own
			// touch handling never sees a tap on the icon.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
