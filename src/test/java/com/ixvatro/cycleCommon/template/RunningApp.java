package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;

import host.AppHost;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app started from the launcher, as a user drives it: tabs, taps, and time for its
 * background work (tests of the cycle-path and favourites tabs).
 */
class RunningApp {

	final AppHost host = new AppHost();
	final MainScreen main;
	final CycleCommonApp app = (CycleCommonApp) RuntimeEnvironment.getApplication();

	RunningApp() {
		main = (MainScreen) host.launch();
	}

	/**
	 * Ends the app's process, as between two starts: the profile (and with it the state
	 * preferences) is created anew with the next app.
	 */
	static void endProcess() throws Exception {
		java.lang.reflect.Field instance = com.ixvatro.efa.profile.ProfileManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Lets background work hand its results to the main thread until the condition holds. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("no " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void awaitUpdateState(final int state) {
		await("update state " + state, () -> app.cyclePathsUpdater.getCurrentState() == state && (state == CyclePathsUpdater.STATE_UPDATING || !app.cyclePathsUpdater.isUpdateRunning()));
	}

	/** The tabs in the order of the tab bar (VVSCyclePlannerApp.initTabbar). */
	private static final java.util.List<String> TABS = java.util.Arrays.asList("routing", "BfR", "aroundMe", "myBfR", "settings");

	/** Taps the tab registered under the tag and returns its activity. */
	Activity tab(String tag) {
		TabWidget tabs = main.getTabHost().getTabWidget();
		tabs.getChildTabViewAt(TABS.indexOf(tag)).performClick();
		host.deliverStartedActivities();
		return main.getCurrentActivity();
	}

	/** Does what the starts of the following days do: the daily check of the cycle-path data. */
	void nextDay() {
		com.ixvatro.efa.profile.ProfileManager.getInstance().removeStatePreference(CyclePathsUpdater.CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP);
		app.initCyclePathsUpdater();
	}

	/**
	 * From the start on mobile data: the BfR tab asks to load the paths, the tap on its notice
	 * loads them.
	 */
	ListView loadOfficialPaths() {
		awaitUpdateState(CyclePathsUpdater.STATE_UPDATE_REQUIRED);
		Activity bfr = tab("BfR");
		TextView notice = ((CyclepathsListBaseActivity) bfr).updateStatusView;
		assertTrue(notice.getText().toString(), notice.isShown() && notice.getText().toString().contains("Hier tippen"));
		notice.performClick();
		awaitUpdateState(CyclePathsUpdater.STATE_DONE);
		final ListView list = (ListView) bfr.findViewById(R.id.list);
		await("paths in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return list;
	}

	/** The list's rows as drawn. */
	static ListView layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1200);
		return list;
	}

	static void tapRow(ListView list, int position) {
		layout(list);
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
	}

	static void longPressRow(ListView list, int position) {
		layout(list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getAdapter().getItemId(position));
	}

	/** The view below the root that shows exactly this text. */
	static TextView text(View root, String text) {
		TextView found = find(root, text);
		if (found == null)
			fail("no \"" + text + "\"");
		return found;
	}

	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
