package com.ixvatro.common.util;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

public class MathHelper {

	/**
	 * Unsigned angle in degrees (0..180) between two vectors; 0 when one of them has no length.
	 */
	public static double getAngleBetweenVectors(double x1, double y1, double x2, double y2) {
		double l1 = Math.hypot(x1, y1);
		double l2 = Math.hypot(x2, y2);
		if (l1 == 0 || l2 == 0)
			return 0;
		double cos = (x1 * x2 + y1 * y2) / (l1 * l2);
		cos = Math.max(-1, Math.min(1, cos));
		return Math.toDegrees(Math.acos(cos));
	}

	/**
	 * The point that lies the given length (metres along the route) from the start of the path;
	 * the last point when the length exceeds the path, null for a path without points.
	 */
	public static RoutePoint findOdvFromLength(Trip path, double length) {
		RoutePoint last = null;
		double walked = 0;
		for (PartialTrip pt : path.getPartialTrips()) {
			Route route = pt.getRoute();
			if (route == null)
				continue;
			for (int i = 0; i < route.getNumRoutePoints(); i++) {
				RoutePoint p = route.getPoint(i);
				if (last != null) {
					double d = last.distanceTo(p.x, p.y);
					if (walked + d >= length && d > 0) {
						double f = (length - walked) / d;
						return new RoutePoint(last.x + (p.x - last.x) * f, last.y + (p.y - last.y) * f);
					}
					walked += d;
				}
				last = p;
			}
		}
		return last == null ? null : last.copy();
	}
}
