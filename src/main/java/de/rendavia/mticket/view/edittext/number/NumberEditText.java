/*
 * Edit text that restricts typing to digits: once the base setup has run, it switches the input
 * type to TYPE_CLASS_NUMBER.
 */
package de.rendavia.mticket.view.edittext.number;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import de.rendavia.mticket.view.edittext.BaseEditText;

public class NumberEditText extends BaseEditText {

	public NumberEditText(Context context, LayoutInflater inflater) {
		super(context, inflater);
	}

	public NumberEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setup(final LayoutInflater inflater) {
		super.setup(inflater);
		// Set after super.setup so this input type replaces any the base setup applied.
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
