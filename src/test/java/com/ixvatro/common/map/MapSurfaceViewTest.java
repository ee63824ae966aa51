package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

/**
 * Map units to screen pixels and back, turned with the map: at zoom level 6 one pixel is one
 * metre, and with the map turned by 90° (heading east) east is up.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class MapSurfaceViewTest {

	private static final double X = 3514349, Y = 750850;

	private MapSurfaceView view;
	private PointLayer layer;
	private Odv east;

	@Before
	public void setUp() throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		view = new MapSurfaceView(RuntimeEnvironment.getApplication(), config, true);
		layer = new PointLayer(RuntimeEnvironment.getApplication(), config, R.style.TooltipView, false);
		view.getLayers().add(layer);
		view.layout(0, 0, 480, 800);
		assertTrue(view.setViewport(X, Y, 6));
		east = new Odv(X + 100, Y);
		layer.addPoint(east);
	}

	private PointLayer.InteractablePoint drawn() {
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		return layer.getPoints().get(0);
	}

	@Test
	public void pointsAreDrawnTurnedWithTheMapAndFoundAgain() {
		assertEquals(340, drawn().pixelX);
		assertEquals(400, drawn().pixelY);

		view.turnRotationOn();
		view.setMapRotation(90);
		PointLayer.InteractablePoint p = drawn();
		assertEquals(240, p.pixelX);
		assertEquals(300, p.pixelY);

		Odv back = view.screenToWorld(p.pixelX, p.pixelY);
		assertEquals(X + 100, back.getCoordX(), 0.5);
		assertEquals(Y, back.getCoordY(), 0.5);

		// north up again
		view.turnRotationOff();
		assertEquals(340, drawn().pixelX);

		// a map type switched while north is up (CycleMap.setMapType) lets the compass turn it again
		view.setMapRotationEnabled(false);
		view.turnRotationOn();
		view.setMapRotation(90);
		assertEquals(240, drawn().pixelX);
	}

	@Test
	public void aMapTypeSwitchThatReadTheSizeBeforeLayoutLeavesTheMiddleWhereItIs() {
		// CycleMap.switchToMapView turns the layers about 0,0 when it read the size before layout
		layer.setRotationCenter(0, 0);
		view.updateAllLayers();
		assertEquals(340, drawn().pixelX);
	}

	@Test
	public void draggingPansAgainstTheTurnedMap() {
		view.turnRotationOn();
		view.setMapRotation(90);
		long t = SystemClock.uptimeMillis();
		// a drag 50 px to the right: with east up, the right of the screen is south, so the
		// centre moves 50 m north
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 400, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 250, 400, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 400, 0));
		assertEquals(X, view.getCenter().getCoordX(), 0.5);
		assertEquals(Y - 50, view.getCenter().getCoordY(), 0.5);
	}

	@Test
	public void aPlaceOffTheMapIsRefused() {
		assertFalse(view.setViewport(3400000, 750000));
		assertEquals(X, view.getCenter().getCoordX(), 0);
	}
}
