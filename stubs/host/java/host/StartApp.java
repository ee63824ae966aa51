package host;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInTestRunner;

import java.io.File;

/**
 * The start command (README): starts the stand-in servers and runs the app under Robolectric from
 * the launcher to its main screen, then taps each tab in turn and writes a screenshot of it
 * (target/screenshots), printing where. The screen is that of a phone (360 × 640 dp, xhdpi). Run through Maven with the profile start-app; the normal
 * test run leaves it out.
 */
@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** How long each screen may load (data, map tiles) before it is drawn. */
	private static final long LOAD_MILLIS = 4000L;

	/** Before the app is created: it asks the servers for its data at its start. */
	@BeforeClass
	public static void startStandIns() throws Exception {
		standin.Main.startAll();
	}

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		Activity main = host.launch();
		System.out.println("Started " + main.getClass().getName());

		TabHost tabHost = ((TabActivity) main).getTabHost();
		TabWidget tabs = tabHost.getTabWidget();
		File dir = new File("target/screenshots");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabs.getChildTabViewAt(i).performClick();
			host.deliverStartedActivities();
			host.settle(LOAD_MILLIS);
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			String name = label != null ? label.getText().toString() : tabHost.getCurrentTabTag();
			File png = AppHost.screenshot(main, new File(dir, (i + 1) + "-" + name + ".png"));
			System.out.println("Tab " + name + " (" + ((TabActivity) main).getCurrentActivity().getClass().getSimpleName() + "): " + png);
		}
	}
}
