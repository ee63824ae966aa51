/*
 * LinearLayout that looks up the LayoutInflater system service during construction and exposes it
 * to subclasses and callers.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

@SuppressWarnings("WeakerAccess")
public class InflationView extends LinearLayout {

	protected LayoutInflater mInflater;

	public InflationView(Context context) {
		super(context);
		init();
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * Called from the constructor. A subclass override that does not call super leaves mInflater
	 * null.
	 */
	protected void init() {
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
