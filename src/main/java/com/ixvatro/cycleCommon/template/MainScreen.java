package com.ixvatro.cycleCommon.template;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's main screen: the action bar above and the tabs that the app names in
 * CycleCommonApp.initTabbar, each tab running its own activity. It is started once (single top);
 * the tabs switch to each other by starting it again with one of the tab actions, whose last part
 * names the tab. It also holds the state the tabs hand each other.
 */
@SuppressWarnings("deprecation")
public class MainScreen extends TabActivity implements HermesListener {

	private static final String[] TAB_ACTIONS = { "com.ixvatro.cycleCommon.change_current_tab_action/",
			"com.ixvatro.cycleCommon.change_routing_tab_action/",
			"com.ixvatro.cycleCommon.change_officialCyclePaths_tab_action/" };

	/**
	 * The tabs that callers name by what they show, and the tags the app registers them under.
	 */
	private static final Map<String, String> TAB_TAGS = new HashMap<String, String>();
	static {
		TAB_TAGS.put("map", "aroundMe");
		TAB_TAGS.put("officialCyclePaths", "BfR");
	}

	/**
	 * The points of the route being planned: origin first, destination last, vias between.
	 */
	public List<Odv> mainControlList;

	/**
	 * The tab that last handed something to the map tab.
	 */
	public CycleCommonActivity comingActivity;

	/**
	 * The map tab (one map for all tabs).
	 */
	public TabbedMyPlaceActivity oneMapActivity;

	public TabbedRoutingActivity routingActivity;

	/**
	 * A route or path was chosen for the map tab to show.
	 */
	public boolean isRouteSelected = false;

	/**
	 * What the map tab shows: 0 a calculated route, 1 an official cycle path, 2 the plain map.
	 */
	public int mapState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);

		mainControlList = new ArrayList<Odv>();
		mainControlList.add(new Odv());
		mainControlList.add(new Odv());

		CycleCommonApp app = (CycleCommonApp) getApplication();
		app.addHermesListener(this);
		TabHost tabHost = getTabHost();
		app.initTabbar(tabHost);
		tabHost.setCurrentTab(app.startTabIndex());

		switchTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		switchTab(intent);
	}

	/**
	 * Shows the tab that a tab action names.
	 */
	private void switchTab(Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		for (String prefix : TAB_ACTIONS) {
			if (action.startsWith(prefix)) {
				String tab = action.substring(prefix.length());
				String tag = TAB_TAGS.containsKey(tab) ? TAB_TAGS.get(tab) : tab;
				getTabHost().setCurrentTabByTag(tag);
				return;
			}
		}
	}

	/**
	 * The tabs hand back here what they do not handle themselves: that leaves the app.
	 */
	@Override
	public void onBackPressed() {
		if (!AppConfig.getInstance().ConfirmExitDialog) {
			finish();
			return;
		}
		new AlertDialog.Builder(this).setMessage(R.string.confirm_exit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	protected void onDestroy() {
		((CycleCommonApp) getApplication()).removeHermesListener(this);
		super.onDestroy();
	}

	/**
	 * The map hides the tab bar while navigating; it comes back when the navigation ends.
	 */
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		if (msg == MessageHeaders.TURNED_OFF) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.tab_buttons).setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
