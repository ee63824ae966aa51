/*
 * Shows a dialog that lists the given categories in order, each with a check-box icon for whether
 * it is visible. A tap flips the visibility of the category at that position and redraws only that
 * item's icon. The controller refreshes the map once, when the dialog is dismissed, not on each
 * tap.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.POICategory;

import java.util.List;

/**
 * Lets the user choose which categories of points of interest the map shows; a tap shows or hides
 * a category, and the map follows when the dialog closes.
 */
public class POICategorySelectionDialog {

	private final Activity activity;
	private final CycleMapController controller;
	/**
	 * Held as passed, not copied: taps change these same objects, and an item's position is its
	 * index here.
	 */
	private final List<POICategory> categories;

	public POICategorySelectionDialog(Activity activity, CycleMapController controller, List<POICategory> categories) {
		this.activity = activity;
		this.controller = controller;
		this.categories = categories;
	}

	public void show() {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.poi_categories_title);
		for (POICategory category : categories) {
			TextView item = new TextView(activity);
			item.setText(category.getName());
			builder.addListItem(item, icon(category), true, true);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// `which` matches the list index because the items were added in list order, so
				// the list must not change while the dialog is open.
				POICategory category = categories.get(which);
				category.setVisible(!category.isVisible());
				((CustomDialogDesigner) dialog).updateListItem(which, icon(category));
			}
		});
		builder.setCloseButtonText(R.string.close);
		CustomDialogDesigner dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				controller.updateShownCategories();
			}
		});
		dialog.show();
	}

	/**
	 * Green checked box for visible, empty box for hidden; it reads the current flag, so call it
	 * after toggling.
	 */
	private static int icon(POICategory category) {
		return category.isVisible() ? R.drawable.check_box_on_green : R.drawable.check_box_off;
	}
}
