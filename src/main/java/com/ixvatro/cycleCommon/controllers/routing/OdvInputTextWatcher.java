package com.ixvatro.cycleCommon.controllers.routing;

import android.text.Editable;
import android.text.TextWatcher;

import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;

/**
 * Watches a place input: a warning belongs to the search of the text it was shown for, so it is
 * dropped as soon as the text changes.
 */
public class OdvInputTextWatcher implements TextWatcher {

	private final AutoCompleteTextViewWithIcon input;

	public OdvInputTextWatcher(AutoCompleteTextViewWithIcon input) {
		this.input = input;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		input.hideWarningIcon();
	}
}
