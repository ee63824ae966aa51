/*
 * Launches the app, switches to the around-me tab and opens the point dialog for a POI that
 * carries a link attribute. It collects the dialog's text items and expects the fourth, following
 * the three role items, to show the link's label. Tapping that item must start a view intent for
 * the link's address and close the dialog.
 */
package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.Odv;

import host.AppHost;
import host.TabHosting;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInTestRunner;

/**
 * The map's point dialog (route from, over or to a point): the link item of a POI, after the
 * three roles, opens the link (the naming and the roles: MapTabTest).
 */
@RunWith(StandInTestRunner.class)
@Config(shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
public class RoutingDialogTest {

	@Test
	public void poiLinkItemOpensTheLink() throws Exception {
		standin.Main.startAll();
		MainScreen main = (MainScreen) new AppHost().launch();
		main.getTabHost().setCurrentTabByTag("aroundMe");
		Odv poi = new Odv(3513802, 750788);
		// The attribute value is a label and an address joined by '$': the assertions below expect
		// the part before it as the item text and the part after it as the intent data.
		poi.getAttributes().put("POI_LINK", "Website$http://www.transit.example/staatsgalerie");

		main.oneMapActivity.showRoutingDialog(poi, false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<TextView> items = new ArrayList<TextView>();
		android.view.ViewGroup content = (android.view.ViewGroup) dialog.findViewById(R.id.custom_dialog_content);
		// Only TextView children are collected, so any other child view in the content cannot
		// shift the indexes and index 3 counts text items alone.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof TextView)
				items.add((TextView) content.getChildAt(i));
		assertEquals("Website", items.get(3).getText().toString());
		items.get(3).performClick();

		Intent link = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.transit.example/staatsgalerie", link.getDataString());
		// The tap on the link item also dismisses the dialog.
		assertFalse(dialog.isShowing());
	}
}
