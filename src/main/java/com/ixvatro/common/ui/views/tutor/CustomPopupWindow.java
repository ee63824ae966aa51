package com.ixvatro.common.ui.views.tutor;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Pop-up menu that drops down from the view that opens it (an action bar button), right-aligned
 * with it. A tap outside closes it.
 */
public class CustomPopupWindow {

	protected final View anchor;
	protected final PopupWindow window;
	private int marginTop = 0;
	private int marginRight = 0;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is what makes a tap outside close the window.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	public void setContentView(View content) {
		window.setContentView(content);
	}

	/**
	 * @param top gap between the opening view and the pop-up, in px
	 * @param right gap between the right edges of the opening view and the pop-up, in px
	 */
	public void setMargins(int top, int right) {
		this.marginTop = top;
		this.marginRight = right;
	}

	public void showDropDown() {
		// Right alignment needs the pop-up's width before it is placed.
		View content = window.getContentView();
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		window.setWidth(content.getMeasuredWidth());
		window.showAsDropDown(anchor, -marginRight, marginTop, Gravity.END);
	}

	public void dismiss() {
		window.dismiss();
	}
}
