/*
 * Wraps an EosAutoCompleteTextView and a hidden ProgressBar, inflated from one layout into a
 * RelativeLayout, so subclasses can show progress during background requests. Text, hint and input
 * type pass through to the inner field. When a dialog window has been supplied, gaining focus
 * switches that window's soft input mode so the keyboard stays visible.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.rendavia.mticket.view.viewtype2.ViewTypeCustomAlertDialog;
import de.rentero.mobile.android.mvv.R;

/**
 * This is the base class for replacement of an EditText Widget. It offers the
 * possibility to encapsulate progress bars for requests in the background.
 * 
 * 
 */
public class BaseEditText extends RelativeLayout implements View.OnFocusChangeListener,
		ViewTypeCustomAlertDialog.TextContainerViewHolder {

	private ProgressBar mProgressBar;
	private EosAutoCompleteTextView mAutoCompleteView;
	private Window mWindow;

	public BaseEditText(Context context, LayoutInflater inflater) {
		super(context);
		setup(inflater);
	}

	public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(null);
	}

	public BaseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(null);
	}

	/**
	 * Every constructor funnels here, and a null inflater falls back to the context's system
	 * inflater. The casts assume the layout holds views with these ids and types, and the listener
	 * can only be attached after inflation.
	 */
	protected void setup(LayoutInflater inflater) {
		if (inflater == null) {
			inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.rentero_autocomplete, this, true);

		mProgressBar = (ProgressBar) findViewById(R.id.rentero_dialog_progress);
		mProgressBar.setVisibility(View.GONE);

		mAutoCompleteView = (EosAutoCompleteTextView) findViewById(R.id.rentero_autocomplete_view);
		mAutoCompleteView.setOnFocusChangeListener(this);
	}

	/**
	 * Set the inputType for the AutocompleterView directly
	 * 
	 * @param inputType
	 */
	public void setInputType(int inputType) {
		mAutoCompleteView.setInputType(inputType);
	}

	@Override
	public void setText(String text) {
		mAutoCompleteView.setText(text);
		// Moves the cursor after the new text so typing continues at the end.
		mAutoCompleteView.setSelection(mAutoCompleteView.getText().length());
	}

	@Override
	public String getText() {
		return mAutoCompleteView.getText().toString();
	}

	/**
	 * Lets subclasses toggle the spinner, which setup leaves GONE.
	 */
	protected void setProgressBarVisibility(int visibility) {
		mProgressBar.setVisibility(visibility);
	}

	/**
	 * Until a window is set, focus changes have no effect.
	 */
	public void setDialogWindow(Window win) {
		mWindow = win;
	}

	public AutoCompleteTextView getEditTextView() {
		return mAutoCompleteView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && mWindow != null) {
			// The keyboard is always shown; API 14 and later resize the window, while older
			// versions pan it instead.
			int inputFlags = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
			if (Build.VERSION.SDK_INT >= 14) {
				inputFlags |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			} else {
				inputFlags |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
			}
			mWindow.setSoftInputMode(inputFlags);
		}
	}

	public void setHint(String hintText) {
		mAutoCompleteView.setHint(hintText);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setCursorToEnd() {
		mAutoCompleteView.setSelection(mAutoCompleteView.getText().length());
	}

}
