package com.ixvatro.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's own action bar: an icon, an optional title and a row of action buttons that each
 * screen fills for itself.
 */
public class ActionBarController {

	private final ImageView icon;
	private final TextView title;
	private final ViewGroup actionContainer;

	/**
	 * @param parent view that holds the bar
	 * @param iconId id of the icon, -1 for none
	 * @param titleId id of the title, -1 for none
	 * @param actionContainerId id of the group that takes the actions
	 */
	public ActionBarController(View parent, int iconId, int titleId, int actionContainerId) {
		icon = iconId != -1 ? (ImageView) parent.findViewById(iconId) : null;
		title = titleId != -1 ? (TextView) parent.findViewById(titleId) : null;
		actionContainer = (ViewGroup) parent.findViewById(actionContainerId);
	}

	/**
	 * Removes all actions.
	 */
	public void clear() {
		if (actionContainer != null)
			actionContainer.removeAllViews();
	}

	/**
	 * Adds an action button of the given width (a layout size such as WRAP_CONTENT).
	 * 
	 * @param first put it before the actions already there
	 */
	public void addAction(Button button, int width, boolean first) {
		if (actionContainer == null)
			return;
		if (button.getParent() instanceof ViewGroup)
			((ViewGroup) button.getParent()).removeView(button);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		if (first)
			actionContainer.addView(button, 0, params);
		else
			actionContainer.addView(button, params);
	}

	public void setTitle(CharSequence text) {
		if (title != null)
			title.setText(text);
	}

	public ImageView getIcon() {
		return icon;
	}
}
