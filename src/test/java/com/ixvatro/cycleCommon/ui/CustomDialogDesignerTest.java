/*
 * Builds a dialog with three list items, a shared tap listener and a close-button listener, and
 * records every index either listener receives in one list. A tap on the middle item must report
 * index 1 and leave the dialog showing. A tap on the first child of the button bar must then
 * append the neutral-button code and close the dialog.
 */
package com.ixvatro.cycleCommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map's origin/via/destination dialog and the calculation's progress dialog rest on this: a
 * tapped list item reports its index and leaves the dialog open, only the close button closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogDesignerTest {

	@Test
	public void listItemsReportTheirIndexAndOnlyTheCloseButtonCloses() {
		// setup() runs the activity through create, start and resume, so its window can host the
		// dialog shown below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> taps = new ArrayList<Integer>();
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle("Stuttgart, Hauptbahnhof");
		// A reference to the second item is kept so the test can tap it, and its zero-based index
		// is 1.
		TextView via = new TextView(activity);
		builder.addListItem(new TextView(activity), R.drawable.origin, true, true);
		builder.addListItem(via, R.drawable.via, true, true);
		builder.addListItem(new TextView(activity), R.drawable.destination, true, true);
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				taps.add(which);
			}
		});
		builder.setCloseButtonText(R.string.cancel);
		// This listener appends to the same list as the item listener, so the list records the
		// order of both kinds of taps.
		builder.setOnCloseButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				taps.add(which);
			}
		});
		CustomDialogDesigner dialog = builder.create();
		dialog.show();

		via.performClick();
		assertEquals(Arrays.asList(1), taps);
		assertTrue(dialog.isShowing());

		((LinearLayout) dialog.findViewById(R.id.custom_dialog_buttons)).getChildAt(0).performClick();
		// The close button reports DialogInterface.BUTTON_NEUTRAL rather than an item index.
		assertEquals(Arrays.asList(1, DialogInterface.BUTTON_NEUTRAL), taps);
		assertFalse(dialog.isShowing());
	}
}
