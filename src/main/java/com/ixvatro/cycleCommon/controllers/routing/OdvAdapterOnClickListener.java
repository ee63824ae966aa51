package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.view.View;

import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;

/**
 * Click listener of the suggestion rows of a place input. The row's tag is its place: the input
 * takes the place's full name without searching again, the suggestions close, and the handler gets
 * the place together with the input.
 */
public class OdvAdapterOnClickListener implements View.OnClickListener {

	private final OdvSelectionHandler handler;
	private final AutoCompleteTextViewWithIcon input;

	public OdvAdapterOnClickListener(Context context, OdvSelectionHandler handler,
			AutoCompleteTextViewWithIcon input, OdvListAdapterWithFiltering adapter) {
		this.handler = handler;
		this.input = input;
	}

	@Override
	public void onClick(View row) {
		if (!(row.getTag() instanceof Odv))
			return;
		Odv odv = (Odv) row.getTag();
		// false: setting the name starts no search for it.
		input.setText(odv.getFullName(), false);
		input.setSelection(input.length());
		input.dismissDropDown();
		handler.onClick(odv, input);
	}
}
