package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.VVSCyclePlanner.VVSTabbedMyPlaceActivity;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;

import host.AppHost;
import host.TabHosting;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.StandInTestRunner;
import standin.map.MapTileServer;

/**
 * A map type whose configuration the tile server does not give: choosing it is told, and the map
 * stays usable.
 */
@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MapTabTest.NewProcess.class, shadows = { TabHosting.PlatformTabHost.class,
		TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class, TabHosting.HostedLocalActivityManager.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapConfigErrorTest {

	// Path on MapTileServer.HOST whose answer is replaced by an empty 500 response for this class.
	private static final String SAT_CONFIG = "/maps/Region/Map/script_rrp/stadtMapSettings.js";

	@BeforeClass
	public static void startStandInsWithoutTheCityMapConfiguration() throws Exception {
		standin.Main.startAll();
		StandInServer.register(MapTileServer.HOST, SAT_CONFIG, exchange -> StandInServer.send(exchange, 500, "text/plain", new byte[0]));
	}

	@AfterClass
	public static void restoreTheTileServer() throws Exception {
		// Runs once after every test of the class has finished, starting the tile server again.
		MapTileServer.start();
	}

	@Test
	public void aMapTypeWithoutConfigurationIsToldAndTheMapStays() throws Exception {
		AppHost host = new AppHost();
		MainScreen main = (MainScreen) host.launch();
		// Child index 2 of the tab widget is the map tab, the same index MapTabTest calls MAP_TAB.
		main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		host.deliverStartedActivities();
		VVSTabbedMyPlaceActivity map = (VVSTabbedMyPlaceActivity) main.getCurrentActivity();
		map.findViewById(R.id.routing_activity_map_control_map_type_button).performClick();
		// Idling the main looper lets the map type dialog show, so getLatestDialog below returns
		// it.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.getWindow().getDecorView(), main.getString(R.string.satelliteview));
		// Gives the configuration request 500 ms to fail before the toast is read.
		host.settle(500);
		assertEquals("No valid map config!", ShadowToast.getTextOfLatestToast());
		// Drawing the screen with the failed type chosen must not throw.
		AppHost.draw(main);

		map.findViewById(R.id.routing_activity_map_control_map_type_button).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.mapview));
		host.settle(500);
		// Layer 0 is the tiled base layer. assertSame requires the very configuration object
		// CycleCommonApp holds for "map".
		assertSame(CycleCommonApp.getMapConfig("map"), ((TiledLayer) map.cycleMap.getMapView().getLayers().get(0)).getConfig());
		assertEquals(AppConfig.getInstance().Map_InitZoomlevel, map.cycleMap.getMapView().getZoomlevel());
	}

	// Walks the view tree depth first and clicks every TextView whose text equals the given one.
	// It does not stop at the first match and does not check that any was found.
	private static void click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			v.performClick();
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				click(((ViewGroup) v).getChildAt(i), text);
	}
}
