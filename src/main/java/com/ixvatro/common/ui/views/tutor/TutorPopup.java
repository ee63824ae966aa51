package com.ixvatro.common.ui.views.tutor;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Pop-up below a control that lists choices for it, one under the other.
 */
public class TutorPopup extends CustomPopupWindow {

	private final LinearLayout content;

	public TutorPopup(View anchor) {
		super(anchor);
		content = new LinearLayout(anchor.getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		setContentView(content);
	}

	public void addView(View view) {
		content.addView(view);
	}
}
