/*
 * Feeds Hermes an L-shaped route and a series of positions, and logs every message sent to its
 * listener as text, so that the whole sequence can be compared in order. A closest-point message
 * is logged as "x,y distance", rounded. Any other message is logged as its name, plus its first
 * datum rounded when it has one.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Off-track detection of the navigation: each position is placed on the route's polyline; leaving
 * it by more than 50 m is told once until the route is met again, the arrival once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HermesTest {

	private final List<String> heard = new ArrayList<String>();

	@Test
	public void leavingTheRouteIsToldOnceUntilItIsMetAgainAndTheArrivalOnce() {
		// AppConfig, the ProfileManager and the GlobalDataManager context are set up before Hermes
		// is built.
		AppConfig.init(new VVSAppConfig() {
		});
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager.getInstance(app);
		GlobalDataManager.getInstance().setContext(app);
		Hermes hermes = new Hermes(app);
		hermes.addListener(new HermesListener() {
			@Override
			public void onSomethingHappened(MessageHeaders msg, Object... data) {
				if (msg == MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED) {
					@SuppressWarnings("unchecked")
					TwoReturnValues<RoutePoint, Double> closest = (TwoReturnValues<RoutePoint, Double>) data[0];
					// For example, a position at 400,60 has the closest point 400,0 at 60 m, which
					// gives "400,0 60".
					heard.add(Math.round(closest.firstValue.x) + "," + Math.round(closest.firstValue.y) + " " + Math.round(closest.secondValue));
				} else {
					heard.add(msg + (data.length > 0 ? " " + Math.round((Double) data[0]) : ""));
				}
			}
		});
		// an L: 1000 m east, then 1000 m south
		hermes.start(Arrays.asList(new RoutePoint(0, 0), new RoutePoint(1000, 0), new RoutePoint(1000, 1000)), Collections.<TurnInstruction> emptyList());
		// 40 m off the route, within the 50 m limit, so no warning.
		hermes.onPosition(400, 40);
		// 60 m off: STATUS_OFF_TRACK follows this position's closest-point entry.
		hermes.onPosition(400, 60);
		// Still off track at 90 m, but no second warning.
		hermes.onPosition(500, 90);
		// 30 m from the south leg meets the route again.
		hermes.onPosition(1030, 500);
		// 60 m off again, so the warning is given a second time.
		hermes.onPosition(940, 700);
		hermes.onPosition(1010, 980);
		// At the last point, DESTINATION_REACHED comes before that position's closest-point entry.
		hermes.onPosition(1000, 1000);
		hermes.stop();
		assertEquals(Arrays.asList("TURNED_ON", "400,0 40", "400,0 60", "STATUS_OFF_TRACK 60", "500,0 90", "1000,500 30",
				"1000,700 60", "STATUS_OFF_TRACK 60", "1000,980 10", "DESTINATION_REACHED", "1000,1000 0", "TURNED_OFF"), heard);
	}
}
