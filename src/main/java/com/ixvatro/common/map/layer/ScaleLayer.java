/*
 * Draws a scale bar near the lower right corner, picking for each zoom level of the map
 * configuration the longest distance from a fixed list whose bar stays within 100 dp.
 * computeScales fills the table when the layer is built, when the configuration changes and when
 * the viewport reaches a level with no entry. drawLayer reads the entry for the current level.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.efa.basic.Odv;

import java.util.Map;

/**
 * A scale bar in the lower right corner: per zoom level the longest round distance that takes at
 * most 100 dp.
 */
public class ScaleLayer extends RotatableLayer {

	private static final double[] ROUND_DISTANCES = { 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000,
			100000 };

	protected float displayDensity;
	/** 2 on screens denser than 1.5, else 1. */
	protected int sizeMultiplicator;
	/** Length of the bar in map units (metres) per zoom level; 0 where there is none. */
	protected double[] scales = new double[0];
	protected int zoomlevel = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScaleLayer(MapConfiguration config, Context context) {
		super(config);
		displayDensity = context.getResources().getDisplayMetrics().density;
		sizeMultiplicator = displayDensity > 1.5f ? 2 : 1;
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * displayDensity);
		paint.setTextSize(12 * displayDensity);
		computeScales();
	}

	private void computeScales() {
		int levels = 0;
		Map<Integer, MapConfiguration.ZoomlevelConfiguration> zoomlevels = config == null ? null : config.getZoomlevels();
		if (zoomlevels != null) {
			for (int z : zoomlevels.keySet())
				levels = Math.max(levels, z + 1);
		}
		double[] computed = new double[Math.max(levels, zoomlevel + 1)];
		for (int z = 0; z < levels; z++) {
			MapConfiguration.ZoomlevelConfiguration zoom = zoomlevels.get(z);
			// With no break, the last list entry that fits wins. For example, factor 0.5 and
			// density 2 give a 200 px limit: 200 m takes 100 px, but 500 m would take 250 px, so
			// 200 is kept.
			for (int i = 0; zoom != null && i < ROUND_DISTANCES.length; i++) {
				if (ROUND_DISTANCES[i] * zoom.getPixelToWorldFactorX() <= 100 * displayDensity)
					computed[z] = ROUND_DISTANCES[i];
			}
		}
		scales = computed;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		if (zoomlevel >= scales.length || scales[zoomlevel] == 0)
			return;
		int x = getWidth() - 20;
		int y = (int) (getHeight() - 20 * sizeMultiplicator);
		// The bar runs leftwards from x, as many pixels as the distance times the factor.
		float startX = (float) (x - scales[zoomlevel] * getFactorX());
		canvas.drawLine(startX, y, x, y, paint);
		canvas.drawLine(startX, y - 4 * sizeMultiplicator, startX, y, paint);
		canvas.drawLine(x, y - 4 * sizeMultiplicator, x, y, paint);
		double metres = scales[zoomlevel];
		// List entries of 1000 or more are whole kilometres, so the division loses nothing.
		String label = metres >= 1000 ? (int) (metres / 1000) + " km" : (int) metres + " m";
		canvas.drawText(label, startX, y - 6 * sizeMultiplicator, paint);
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		// This is set before computeScales so the table reaches this level. The table is rebuilt
		// only when the level has no bar.
		this.zoomlevel = zoomlevel;
		if (zoomlevel >= scales.length || scales[zoomlevel] == 0)
			computeScales();
		super.updateViewport(center, zoomlevel);
	}

	@Override
	void onNewMapConfig() {
		// Runs before the repaint request so the next draw sees the new table.
		computeScales();
		super.onNewMapConfig();
	}
}
