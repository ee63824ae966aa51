package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's views that draw themselves (e.g. the ticket view).
 */
public class MdvCustomView extends View {

	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MdvCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
