package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes drawn as lines, each in its own colour.
 */
public class LineLayer extends RotatableLayer {

	private static class Line {
		final Route route;
		final Paint paint;

		Line(Route route, Paint paint) {
			this.route = route;
			this.paint = paint;
		}
	}

	private final List<Line> lines = new ArrayList<Line>();
	private final float density;

	public LineLayer(Context context, MapConfiguration config) {
		super(config);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setMapView(MapSurfaceView mapView) {
		setRepaintTarget(mapView);
	}

	/**
	 * @param color ARGB
	 * @param dashed draw the line dashed
	 */
	public void addPath(Route route, int color, boolean dashed) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (dashed)
			paint.setPathEffect(new DashPathEffect(new float[] { 12 * density, 8 * density }, 0));
		synchronized (lines) {
			lines.add(new Line(route, paint));
		}
		setNeedsRepaint(true);
	}

	public void removeAll() {
		synchronized (lines) {
			lines.clear();
		}
		setNeedsRepaint(true);
	}

	@Override
	public void drawLayer(Canvas canvas) {
		float[] p = new float[2];
		synchronized (lines) {
			for (Line line : lines) {
				Path path = new Path();
				for (int i = 0; i < line.route.getNumRoutePoints(); i++) {
					RoutePoint rp = line.route.getPoint(i);
					toScreen(rp.x, rp.y, p);
					if (i == 0)
						path.moveTo(p[0], p[1]);
					else
						path.lineTo(p[0], p[1]);
				}
				canvas.drawPath(path, line.paint);
			}
		}
	}
}
