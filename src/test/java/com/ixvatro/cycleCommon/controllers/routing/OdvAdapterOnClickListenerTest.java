/*
 * Checks that tapping a suggestion row, once an OdvAdapterOnClickListener is set on the
 * OdvListAdapter, hands the row's Odv and the input view to the OdvSelectionHandler and writes the
 * place and name into the input without filtering. The handler stores what it receives in picked
 * and pickedFor, and the input counts filter runs in searches; all three are asserted after a
 * single click.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Picking a suggestion (routing panel): the tapped row's place goes to the selection handler
 * together with its input, and the input shows the place's name without searching for it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OdvAdapterOnClickListenerTest {

	private int searches = 0;
	private Odv picked = null;
	private View pickedFor = null;

	@Test
	public void tappedSuggestionGoesToTheHandlerAndIntoTheInput() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// performFiltering is overridden to count calls instead of searching, so the last
		// assertion can show that setting the text started no search.
		AutoCompleteTextViewWithIcon input = new AutoCompleteTextViewWithIcon(activity) {
			@Override
			protected void performFiltering(CharSequence text, int keyCode) {
				searches++;
			}
		};
		OdvListAdapter suggestions = new OdvListAdapter(activity);
		input.setAdapter(suggestions);
		Odv station = new Odv();
		station.setName("Hauptbahnhof");
		station.setPlaceName("Stuttgart");
		suggestions.add(station);
		suggestions.setViewOnClickListener(new OdvAdapterOnClickListener(activity, new OdvSelectionHandler() {
			@Override
			public void onClick(Odv selectedOdv, View view) {
				picked = selectedOdv;
				pickedFor = view;
			}
		}, input, null));

		suggestions.getView(0, null, new FrameLayout(activity)).performClick();

		assertSame(station, picked);
		assertSame(input, pickedFor);
		// The place name comes first, then the name, joined by a comma and a space.
		assertEquals("Stuttgart, Hauptbahnhof", input.getText().toString());
		assertEquals(0, searches);
	}
}
