/*
 * Checks which tiles a TiledLayer requests and keeps for a viewport at zoom level 3. The first
 * test draws the view once onto an off-screen bitmap, which starts the tile downloads. It then
 * polls the cache folder for that level until the expected files appear. The second test calls the
 * static calculateDisplayedTiles directly at the two corners of the map.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

/**
 * The tiles that a viewport shows: zoom level 3 has 40 × 40 tiles of 2048 m, drawn at 0.125 px
 * per metre, so a 480 × 800 view shows 3840 × 6400 m.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class TiledLayerTest {

	@Test
	public void theVisibleTilesAreFetchedFromTheTileServer() throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		Application app = RuntimeEnvironment.getApplication();
		ExternalStorageManager.getInstance().init(app);
		MapSurfaceView view = new MapSurfaceView(app, config, true);
		TiledLayer layer = new TiledLayer(app, view, config, AppConfig.getInstance().Map_Layer1_BaseUrl, "png", true, "map", true);
		view.addLayer(layer);
		view.layout(0, 0, 480, 800);
		view.setViewport(3514349, 750850, 3);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

		// x 3512429..3516269 gives columns 18..20, y 747650..754050 rows 18..21
		Set<String> expected = new TreeSet<String>();
		// (3512429 - 3474000) / 2048 = 18.8 and (3516269 - 3474000) / 2048 = 20.6 give columns 18
		// to 20. (747650 - 710000) / 2048 = 18.4 and (754050 - 710000) / 2048 = 21.5 give rows 18
		// to 21. That makes 12 tiles named row_col.png.
		for (int row = 18; row <= 21; row++) {
			for (int col = 18; col <= 20; col++)
				expected.add(row + "_" + col + ".png");
		}
		File level = new File(app.getExternalFilesDir(null), "cache/map/3");
		long end = System.currentTimeMillis() + 20000;
		// Polls until every expected tile is present; the exact comparison after the loop then
		// also fails on any extra tile.
		while (!tiles(level).containsAll(expected) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(expected, tiles(level));
		// The key is row_col_level; here it is the view's bottom-right tile.
		assertNotNull(layer.tileManager.getTileAsynchronously("21_20_3", false));
	}

	private static Set<String> tiles(File folder) {
		String[] names = folder.list();
		Set<String> tiles = new TreeSet<String>();
		if (names != null)
			tiles.addAll(Arrays.asList(names));
		// Names ending in .part are left out, so only plain tile names take part in the
		// comparison.
		tiles.removeIf(name -> name.endsWith(".part"));
		return tiles;
	}

	@Test
	public void theTilesStopAtTheEdgeOfTheMap() throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		Rect area = new Rect();
		// At the map's origin the view's half-size of 1920 × 3200 m reaches 1920 / 2048 = 0.9
		// columns and 3200 / 2048 = 1.6 rows into the grid. The view therefore covers column 0 and
		// rows 0 to 1, and the part left of and above the origin is cut off.
		TiledLayer.calculateDisplayedTiles(area, new Odv(3474000, 710000), 480, 800, config.getZoomlevel(3));
		assertEquals(new Rect(0, 0, 0, 1), area);
		// The far corner is the offset plus 40 × 2048 m. (81920 - 1920) / 2048 = 39.1 and (81920 -
		// 3200) / 2048 = 38.4 give first column 39 and first row 38, and the last index, 39, caps
		// the rest.
		TiledLayer.calculateDisplayedTiles(area, new Odv(3555920, 791920), 480, 800, config.getZoomlevel(3));
		assertEquals(new Rect(39, 38, 39, 39), area);
	}
}
