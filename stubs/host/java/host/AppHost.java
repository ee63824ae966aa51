package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host's part of running the app under Robolectric: what the launcher and the
 * system's activity manager do. It starts the activity that the manifest names for the launcher,
 * then each activity that the app asks to start (an activity on top whose launch mode is single
 * top gets the intent through onNewIntent), and ends the activities that finished; one that was
 * started for a result hands it to the activity beneath (a tab's activity when it is a tab
 * activity), which comes back to the front. It also draws
 * a screen into a PNG file.
 */
public class AppHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

	/**
	 * Starts the app as the launcher does and follows the activities it starts.
	 * 
	 * @return the activity on top
	 */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		start(main);
		deliverStartedActivities();
		return top();
	}

	public Activity top() {
		return task.isEmpty() ? null : task.peek().get();
	}

	/**
	 * Starts the activities that the app asked for since the last call, and ends those that
	 * finished.
	 */
	public void deliverStartedActivities() {
		idle();
		Intent intent;
		while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
			ActivityController<? extends Activity> top = task.peek();
			ShadowActivity.IntentForResult forResult = top == null ? null : Shadows.shadowOf(top.get()).getNextStartedActivityForResult();
			if (top != null && !top.get().isFinishing() && isSingleTop(intent)
					&& top.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				top.pause();
				top.newIntent(intent);
				top.resume();
			} else {
				start(intent);
				if (forResult != null && forResult.requestCode >= 0) {
					requestCodes.put(task.peek().get(), forResult.requestCode);
				}
			}
			idle();
		}
		for (Iterator<ActivityController<? extends Activity>> i = task.iterator(); i.hasNext();) {
			ActivityController<? extends Activity> c = i.next();
			if (c.get().isFinishing()) {
				boolean wasTop = c == task.peek();
				c.pause().stop().destroy();
				i.remove();
				if (wasTop) {
					returnFrom(c.get());
				}
			}
		}
		idle();
	}

	/**
	 * Lets the app work for a while as on a screen: runs what background work hands to the main
	 * thread and draws the top activity's window every few frames.
	 */
	public void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (top() != null) {
				draw(top());
			}
			Thread.sleep(100);
		}
		idle();
	}

	/**
	 * Draws the activity's window at the screen's size.
	 */
	public static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Draws the activity's window into a PNG file.
	 */
	public static File screenshot(Activity activity, File file) throws IOException {
		Bitmap bitmap = draw(activity);
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file.getAbsoluteFile();
	}

	private void start(Intent intent) {
		ActivityController<? extends Activity> top = task.peek();
		if (top != null && !top.get().isFinishing()) {
			top.pause();
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			task.push(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No activity " + intent.getComponent(), e);
		}
	}

	private void returnFrom(Activity finished) {
		Integer requestCode = requestCodes.remove(finished);
		ActivityController<? extends Activity> below = task.peek();
		if (below == null || below.get().isFinishing()) {
			return;
		}
		if (requestCode != null) {
			Activity caller = below.get();
			if (caller instanceof ActivityGroup && ((ActivityGroup) caller).getCurrentActivity() != null) {
				caller = ((ActivityGroup) caller).getCurrentActivity();
			}
			Shadows.shadowOf(caller).callOnActivityResult(requestCode, Shadows.shadowOf(finished).getResultCode(),
					Shadows.shadowOf(finished).getResultIntent());
		}
		below.resume();
	}

	private boolean isSingleTop(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			return true;
		}
		try {
			return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
