/*
 * Static helpers for building Android views in code: they turn dp into pixels by the display
 * density, make LinearLayout parameters, and build a separator line sized with those helpers.
 */
package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class UIHelper {

	/**
	 * The int is widened to a float and goes through the same rounding as convertDpToPixelAsInt.
	 */
	public static int convertDpToPixel(int dp, Context context) {
		return convertDpToPixelAsInt(dp, context);
	}

	public static int convertDpToPixelAsInt(float dp, Context context) {
		// applyDimension multiplies dp by the display density. Rounding instead of truncating
		// turns 1 dp at density 1.5 into 2 px, not 1.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * A grey line, one dp high and as wide as its parent, between list rows.
	 */
	public static View generateSeparatorView(Context context) {
		View separator = new View(context);
		separator.setBackgroundColor(Color.LTGRAY);
		separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPixel(1, context)));
		return separator;
	}
}
