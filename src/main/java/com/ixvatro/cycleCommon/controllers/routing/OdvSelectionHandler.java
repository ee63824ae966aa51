package com.ixvatro.cycleCommon.controllers.routing;

import android.view.View;

import com.ixvatro.efa.basic.Odv;

/**
 * Takes the place that the user picked for an input.
 */
public interface OdvSelectionHandler {

	/**
	 * @param selectedOdv the picked place
	 * @param view the input that the place was picked for, or null
	 */
	void onClick(Odv selectedOdv, View view);
}
