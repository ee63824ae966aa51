/*
 * Draws a scale bar on the map by painting two horizontal outline lines and then letting the
 * parent layer draw its own scale over them. The line colour is white unless a colour is passed
 * in, and the line thickness depends on screen density.
 */
package com.ixvatro.cycleCommon.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.ScaleLayer;

public class CycleScaleLayer extends ScaleLayer {

	Paint outlinePaint = new Paint();
	int color = Color.WHITE;

	public CycleScaleLayer(MapConfiguration mapConfig,int color, Context context) {
		super(mapConfig, context);
		this.color = color;
		initPaint();
	}

	public CycleScaleLayer(MapConfiguration mapConfig, Context context) {
		super(mapConfig, context);
		initPaint();
	}

	/**
	 * This runs after super(), so the inherited displayDensity is already set. Densities above 1.5
	 * get the 22 stroke and text size.
	 */
	private void initPaint() {
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(color);
		if (displayDensity > 1.5f) {
			outlinePaint.setStrokeWidth(22);
			outlinePaint.setTextSize(22);
		} else {
			outlinePaint.setStrokeWidth(11);
			outlinePaint.setTextSize(12);
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// The lines span from the scale's start minus 5 to x plus 5 and sit 8 size units apart.
		// They are drawn before super, so the parent's bar lies on top of them.
		int x = getWidth() - 20;
		int y = (int) (getHeight() - 20 * sizeMultiplicator);
		int startX = (int) (x - scales[zoomlevel] * getFactorX());
	
		canvas.drawLine(startX - 5, y, x + 5, y, outlinePaint);
		canvas.drawLine(startX - 5, y + 8 * sizeMultiplicator, x + 5, y + 8 * sizeMultiplicator, outlinePaint);

		super.drawLayer(canvas);
		
	}

}
