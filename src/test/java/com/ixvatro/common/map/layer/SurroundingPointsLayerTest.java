package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapTestSupport;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

/**
 * The stops and POIs around the shown area, from the stand-in EFA: at zoom level 5 a 480 × 800
 * view asks for 1600 m around its centre; below Map_Surroundings_MinZoomlevel (4) it shows none.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class SurroundingPointsLayerTest {

	@Test
	public void theSelectedPoiHierarchiesAndTheStopsAroundTheCentreAreShown() throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		Application app = RuntimeEnvironment.getApplication();
		MapSurfaceView view = new MapSurfaceView(app, config, true);
		SurroundingPointsLayer layer = new SurroundingPointsLayer(app, config, null, null, R.style.TooltipView, false);
		view.addLayer(layer);
		view.layout(0, 0, 480, 800);
		view.setViewport(3514349, 750850, 5);
		// as the category selection sends it: ":"-joined, with a trailing ":"
		layer.setPOIHierarchies("MB:", true);

		Set<String> names = awaitPoints(layer);
		assertTrue(names.toString(), names.contains("poi Call a Bike Hauptbahnhof"));
		assertTrue(names.toString(), names.contains("stop Hauptbahnhof"));
		assertFalse(names.toString(), names.contains("poi Staatsgalerie"));

		view.setZoomlevel(3);
		assertEquals(0, layer.getPoints().size());
	}

	/** The points once the answer with POIs is in (an earlier answer may have brought stops only). */
	private static Set<String> awaitPoints(PointLayer layer) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Set<String> names = new TreeSet<String>();
		while (System.currentTimeMillis() < end) {
			names.clear();
			synchronized (layer.getPoints()) {
				for (PointLayer.InteractablePoint p : layer.getPoints())
					names.add(p.odv.getType() + " " + p.odv.getName());
			}
			if (names.toString().contains("poi "))
				break;
			Thread.sleep(50);
		}
		return names;
	}
}
