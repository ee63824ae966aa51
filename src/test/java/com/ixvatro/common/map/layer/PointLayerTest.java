/*
 * Drives a PointLayer through the MapSurfaceView's own touch handling with synthetic MotionEvents:
 * tapping a fixed pin, long-pressing free map, and dragging a movable pin. layer() builds the
 * whole view for each test and puts the pin at the view's centre. touch() feeds events to the
 * view, and long presses come from advancing Robolectric's main looper so the gesture detector's
 * timer fires. Listeners and delegates set by each test append to the shared calls and odvs lists,
 * which clear() empties before each test.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

/**
 * Touches on a pin layer inside the map view, wired as the map screen wires it (its gesture
 * listener on the view's detector): the view shows zoom level 6 (1 px = 1 m) with the pin's tip
 * at the centre (240, 400) and its 20 × 40 icon above it.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class PointLayerTest {

	/**
	 * Map coordinates of both the view centre and the pin; results below are checked as offsets
	 * from them.
	 */
	private static final double X = 3514349, Y = 750850;

	private MapSurfaceView view;
	private Odv pin;
	private final List<String> calls = new ArrayList<String>();
	private final List<Odv> odvs = new ArrayList<Odv>();
	/**
	 * Down time of the current gesture. It is set on ACTION_DOWN and reused by every later event,
	 * so the events form one gesture.
	 */
	private long downTime;

	private PointLayer layer(boolean movable) throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		view = new MapSurfaceView(RuntimeEnvironment.getApplication(), config, true);
		PointLayer layer = new PointLayer(RuntimeEnvironment.getApplication(), config, R.style.TooltipView, movable);
		layer.setMyMapView(view);
		view.getLayers().add(layer);
		// The layer's gesture listener goes on the view's detector, so touches on the view are
		// interpreted by the layer.
		view.setGestureDetector(new GestureDetector(RuntimeEnvironment.getApplication(), layer.getGestureListener()));
		// The view is laid out by hand at 480 × 800, which puts its centre at (240, 400).
		view.layout(0, 0, 480, 800);
		view.setViewport(X, Y, 6);
		pin = new Odv(X, Y);
		pin.setName("Hauptbahnhof");
		pin.setIcon(Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888));
		layer.addPoint(pin, false, 0.4f, 1f);
		return layer;
	}

	@Before
	public void clear() {
		calls.clear();
		odvs.clear();
	}

	private void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void longPress(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Advancing the main looper by a second runs the detector's long-press timer while the
		// finger stays down. No ACTION_UP is sent here, so each caller decides how the gesture
		// ends.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aTapOnThePinOpensItsTooltipAndATapOnTheTooltipIsReported() throws Exception {
		PointLayer layer = layer(false);
		layer.setTooltipListener(new TooltipListener() {
			@Override
			public void onTooltipOpened(Tooltip source) {
				calls.add("opened");
				odvs.add(source.getOdv());
			}

			@Override
			public void onTooltipClicked(Tooltip source) {
				calls.add("clicked");
				odvs.add(source.getOdv());
			}
		});
		// This tap lies on free map away from the pin. It must open nothing, or calls would start
		// with an extra entry.
		tap(300, 600);
		// This tap lands on the icon, 4 px left of and 20 px above the tip, and opens the tooltip.
		tap(236, 380);
		// the tooltip lies above the icon
		tap(240, 350);
		assertEquals(List.of("opened", "clicked"), calls);
		assertSame(pin, odvs.get(0));
		assertSame(pin, odvs.get(1));
	}

	@Test
	public void aLongPressOnTheFreeMapGivesItsPositionToTheContextMenu() throws Exception {
		layer(false);
		final List<double[]> shown = new ArrayList<double[]>();
		view.setContextMenuListener(new MapSurfaceView.ContextMenuListener() {
			@Override
			public boolean onContextMenuShown(MapSurfaceView mapView, Odv location, double mapLeft, double mapTop) {
				shown.add(new double[] { location.getCoordX(), location.getCoordY(), mapLeft, mapTop });
				return true;
			}
		});
		// At 1 px per metre the point lies 100 px left of and 100 px below the centre, giving X -
		// 100 and Y + 100, so map Y grows the same way as screen y. The view's top-left corner
		// lies 240 px and 400 px from the centre, giving X - 240 and Y - 400.
		longPress(140, 500);
		// The release must not call the listener a second time; the whole press yields one entry.
		touch(MotionEvent.ACTION_UP, 140, 500);
		assertEquals(1, shown.size());
		assertEquals(X - 100, shown.get(0)[0], 0.5);
		assertEquals(Y + 100, shown.get(0)[1], 0.5);
		assertEquals(X - 240, shown.get(0)[2], 0.5);
		assertEquals(Y - 400, shown.get(0)[3], 0.5);
	}

	@Test
	public void aDraggedPinIsDroppedAtTheNewPositionAndATapShowsTheStopList() throws Exception {
		PointLayer layer = layer(true);
		layer.setTooltipDelegate(new PointLayer.TooltipDialogDelegate() {
			@Override
			public void movePointIcon(Bitmap icon, MotionEvent event, Odv odv) {
				calls.add("move " + event.getActionMasked());
			}

			@Override
			public void reCalculate(Odv dropped, Odv previous) {
				calls.add("drop");
				odvs.add(dropped);
				odvs.add(previous);
			}

			@Override
			public void showTripStopsDialog(Odv odv) {
				calls.add("stops");
				odvs.add(odv);
			}
		});
		// Map_ShowStopList_OnClick: a tap asks for the stop list
		tap(240, 390);
		assertEquals(List.of("stops"), calls);
		// The lists are emptied so the drag below is checked on its own.
		calls.clear();
		odvs.clear();

		// A long press on the pin starts the drag: the pin is hidden and becomes the layer's
		// moving point.
		longPress(240, 390);
		assertFalse(pin.isVisible());
		assertSame(pin, layer.movingOdv);
		// The drag ends at (340, 500), 100 px right of and 100 px below the tip, so the drop lands
		// at X + 100, Y + 100.
		touch(MotionEvent.ACTION_MOVE, 300, 450);
		touch(MotionEvent.ACTION_MOVE, 340, 500);
		touch(MotionEvent.ACTION_UP, 340, 500);
		// The action codes are MotionEvent's: 0 for down (sent by the long press), 2 for move and
		// 1 for up. reCalculate follows the up, with the new point first and the pin second.
		assertEquals(List.of("move 0", "move 2", "move 2", "move 1", "drop"), calls);
		assertEquals(X + 100, odvs.get(0).getCoordX(), 0.5);
		assertEquals(Y + 100, odvs.get(0).getCoordY(), 0.5);
		assertSame(pin, odvs.get(1));
		// the map did not pan under the drag
		assertEquals(X, view.getCenter().getCoordX(), 0);

		// once the app releases the lock, a drag pans the map again
		layer.acquireExclusiveTouchEventLock(false);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		// The 50 px move to the right drags the map with the finger, so at 1 m per px the centre
		// shifts to X - 50.
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		touch(MotionEvent.ACTION_UP, 150, 100);
		assertEquals(X - 50, view.getCenter().getCoordX(), 0.5);
	}
}
