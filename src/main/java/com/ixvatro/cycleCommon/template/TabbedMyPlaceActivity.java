package com.ixvatro.cycleCommon.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.ui.CycleMap;

/**
 * The map tab: one map with its controls, on which the other tabs show routes and paths. Pins
 * being dragged are drawn in the drag frame above it.
 */
public abstract class TabbedMyPlaceActivity extends CycleCommonActivity {

	/**
	 * What the map shows: 0 a calculated route, 1 an official cycle path, 2 the plain map.
	 */
	public int mapState = 0;

	/**
	 * A route is being calculated anew from the map (a pin was moved).
	 */
	public boolean isCalculatingOnMap = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_myplace_activity);

		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
		LayoutInflater.from(this).inflate(R.layout.tabbed_map_routing, layout);

		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		cycleMap = new CycleMap(true, this);
		cycleMap.onCreate(getCycleCommonApp().getDBHelper(), getApplicationContext(), layout, width, height);
		cycleMapController = new CycleMapController(cycleMap, this, getApplicationContext(), getCycleCommonApp());
		cycleMapController.init(layout);
		initMapContextMenu(cycleMap);
	}

	/**
	 * Back from a route or path that the routing or the cycle paths tab handed over leads to that
	 * tab (the routing results, the path's list or details); else the main screen decides.
	 */
	@Override
	public void onBackPressed() {
		CycleCommonActivity coming = ((MainScreen) getParent()).comingActivity;
		String tab = coming instanceof TabbedRoutingActivity ? "routing"
				: coming instanceof TabbedCyclePathsActivity ? "officialCyclePaths" : null;
		if (mapState != 2 && tab != null) {
			startActivity(new Intent(getApplicationContext(), MainScreen.class)
					.setAction("com.ixvatro.cycleCommon.change_current_tab_action/" + tab));
		} else {
			super.onBackPressed();
		}
	}
}
