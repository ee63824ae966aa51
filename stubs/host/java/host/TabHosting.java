package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's part of tab hosting under Robolectric. On a device, a TabActivity's
 * TabHost starts each tab's activity through the activity group's LocalActivityManager, which has
 * the system create it as a child of the group. Robolectric's own shadows of TabHost, TabSpec and
 * TabActivity only record the tabs, and its LocalActivityManager cannot create activities. These
 * shadows let the platform's TabHost, TabSpec and TabActivity code run as it is, and give
 * LocalActivityManager what the system does: it creates the tab's activity (Robolectric's
 * ActivityController) with the group as its parent and drives it with the group's life cycle;
 * one activity is resumed at a time, like the platform's single-activity mode. Tests and the start
 * command name the four shadows in their Config.
 */
public class TabHosting {

	/** TabHost runs the platform's code. */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	/** TabSpec runs the platform's code. */
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	/** TabActivity runs the platform's code; its current activity is its manager's. */
	@Implements(TabActivity.class)
	public static class PlatformTabActivity extends ShadowActivityGroup {
		@RealObject
		TabActivity realActivity;

		@Override
		@Implementation
		protected Activity getCurrentActivity() {
			return realActivity.getLocalActivityManager().getCurrentActivity();
		}
	}

	/** The system's part of LocalActivityManager. */
	@Implements(LocalActivityManager.class)
	public static class HostedLocalActivityManager {
		@RealObject
		LocalActivityManager realManager;

		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Map<String, Boolean> resumed = new LinkedHashMap<String, Boolean>();
		private final Map<String, Boolean> stopped = new LinkedHashMap<String, Boolean>();
		private String current = null;
		private boolean groupResumed = false;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			if (current != null && !current.equals(id)) {
				pause(current);
			}
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				Activity parent = ReflectionHelpers.getField(realManager, "mParent");
				try {
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					child = Robolectric.buildActivity(type, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("No activity " + intent.getComponent(), e);
				}
				Shadows.shadowOf(child.get()).setParent(parent);
				children.put(id, child);
				resumed.put(id, false);
				stopped.put(id, false);
				child.create().start().postCreate(null);
			}
			current = id;
			if (groupResumed) {
				resume(id);
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected void dispatchResume() {
			groupResumed = true;
			if (current != null) {
				resume(current);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupResumed = false;
			if (current != null) {
				pause(current);
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (String id : children.keySet()) {
				pause(id);
				if (!stopped.get(id)) {
					children.get(id).stop();
					stopped.put(id, true);
				}
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
			current = null;
		}

		private void resume(String id) {
			if (stopped.get(id)) {
				children.get(id).restart();
				stopped.put(id, false);
			}
			if (!resumed.get(id)) {
				children.get(id).resume();
				resumed.put(id, true);
			}
		}

		private void pause(String id) {
			if (resumed.get(id)) {
				children.get(id).pause();
				resumed.put(id, false);
			}
		}
	}
}
