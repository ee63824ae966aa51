package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixvatro.VVSCyclePlanner.VVSTabbedMyPlaceActivity;
import com.ixvatro.VVSCyclePlanner.VVSTabbedRoutingActivity;

import host.AppHost;
import host.TabHosting;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

@RunWith(StandInTestRunner.class)
@Config(shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
public class MainScreenTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Runs once before all tests of the class, not before each one.
		standin.Main.startAll();
	}

	/**
	 * The launcher leads to the main screen with the app's five tabs; the routing tab runs first,
	 * as the main screen's child.
	 */
	@Test
	public void startsFromTheLauncherWithTheRoutingTabFirst() {
		Activity top = new AppHost().launch();

		assertTrue(top instanceof MainScreen);
		MainScreen main = (MainScreen) top;
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("routing", main.getTabHost().getCurrentTabTag());
		Activity tab = main.getCurrentActivity();
		assertTrue(tab instanceof VVSTabbedRoutingActivity);
		// The tab activity runs as a child, so its parent is the main screen itself.
		assertSame(main, tab.getParent());
		// MainScreen keeps the routing tab's activity in a field; it must be the same object the
		// tab host shows.
		assertSame(tab, main.routingActivity);
	}

	/**
	 * The routing tab's request for the map reaches the one main screen, which shows the map tab
	 * (registered as "aroundMe").
	 */
	@Test
	public void theRoutingTabSwitchesToTheMapByIntent() {
		AppHost host = new AppHost();
		MainScreen main = (MainScreen) host.launch();
		Activity routing = main.getCurrentActivity();

		// The intent names MainScreen itself. The assertSame on host.top() below checks that it
		// reaches the running instance, not a second main screen.
		routing.startActivity(new Intent(routing.getApplicationContext(), MainScreen.class)
				.setAction("com.ixvatro.cycleCommon.change_routing_tab_action/map"));
		host.deliverStartedActivities();

		// host.top() is still the first main screen, so the tab switch happened inside it.
		assertSame(main, host.top());
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		Activity map = main.getCurrentActivity();
		assertTrue(map instanceof VVSTabbedMyPlaceActivity);
		assertSame(main, map.getParent());
		assertSame(map, main.oneMapActivity);
	}
}
