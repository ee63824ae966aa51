/*
 * Autocomplete field whose constructors all set capitalised-word input with the visible-password
 * variation, and whose replaceText override only logs the chosen suggestion.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import de.rendavia.mticket.common.LogCat;

public class EosAutoCompleteTextView extends AutoCompleteTextView {

	private static final String TAG = EosAutoCompleteTextView.class.getSimpleName();

	public EosAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public EosAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public EosAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}
	
	/**
	 * Since super is not called, picking a suggestion does not change the field's text through
	 * this path.
	 */
	@Override
	protected void replaceText(CharSequence text) {
		LogCat.v(TAG, "replaceText: " + text.toString());
	}

}
