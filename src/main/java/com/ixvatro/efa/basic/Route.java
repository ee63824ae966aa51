/*
 * Stores a polyline of route points and derives measures from it: the path length as a sum of
 * segment lengths, an accumulated turn angle, and distances from a query point. parseRoute fills a
 * route from a space-separated list of "x,y" pairs, optionally reading only every nth pair.
 * addPoint drops consecutive duplicate points and adds each new bend's angle to deltaAngle, while
 * addPoints and setPoints bypass both steps. translate shifts the stored points in place.
 */
package com.ixvatro.efa.basic;

import android.graphics.PointF;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Route implements Serializable {

    /**
     * Color and map name are set once in the constructor; the map name is read from AppConfig when
     * the route is created.
     */
    private final int color;
    private final String mapName;
    private List<RoutePoint> points;

    /**
     * Only addPoint(RoutePoint) updates this, so routes filled through addPoints or setPoints
     * leave it unchanged.
     */
    private double deltaAngle; // sum of turn angles between all path segments

    public Route() {

        this.color = 0x00444444;

        mapName = AppConfig.getInstance().Map_Name;

        points = new ArrayList<RoutePoint>();

        deltaAngle = 0;

    }

    /**
     * Example: "1,2 3,4 0,0 -1,5" yields the points (1,2) and (3,4), because (0,0) is skipped and
     * any pair containing -1 is dropped. A skipNthPoint of 2 reads pairs 0, 2, 4 and so on.
     * Non-numeric pairs are logged and skipped, and tokens that do not split into exactly two
     * parts are ignored without logging.
     */
    public static void parseRoute(Route route, String innerText, int skipNthPoint) {

        long begin = System.currentTimeMillis();

        String[] coords = innerText.trim().split(" ");

        Pattern splitRegex = Pattern.compile(Pattern.quote(","));

        if (skipNthPoint == 0) {
            skipNthPoint = 1;
        }

        for (int i = 0; i < coords.length; i += skipNthPoint) {

            if (i >= coords.length) {
                return;
            }

            String coord = coords[i];

            String[] values = splitRegex.split(coord);

            if (values.length == 2) {

                float x;
                float y;

                try {
                    x = Float.parseFloat(values[0]);
                    y = Float.parseFloat(values[1]);

                    // A pair is discarded when either coordinate equals -1, not only when both do.
                    if ((x != -1) && (y != -1)) {
                        if ((x != 0) || (y != 0)) { // skip null position
                            route.addPoint(x, y);
                        }
                    }
                } catch (Exception e) {
                    MDVLogger.w("Route", "Route path's coordinate pair not wellformed: " + Arrays.toString(values));
                }

            }

        }

        // The logged count is taken after duplicate filtering, so it can be lower than the number
        // of pairs read.
        MDVLogger.v("Route", "Route with " + route.getNumRoutePoints() + " coordinates parsed in " + (System.currentTimeMillis() - begin)
                + "ms. skippedNthPoint: " + skipNthPoint);

    }

    /**
     * Appends a point to the route
     */
    public void addPoint(float x, float y) {
        addPoint(new RoutePoint(x, y));
    }

    /**
     * Adds a point to the route and updates the delta angle
     * 
     * @param point
     *            the point to add
     */
    public void addPoint(RoutePoint point) {

        // filter out points that coincide
        if (points.size() > 0) {
            // Only consecutive duplicates are dropped; a point that repeats an earlier,
            // non-adjacent point is kept.
            RoutePoint last = points.get(points.size() - 1);
            if ((last.x == point.x) && (last.y == point.y)) {
                return;
            }
            points.add(point);
            if (points.size() > 2) { // 3 points needed to compute a bend
                RoutePoint p0 = points.get(points.size() - 3);
                RoutePoint p1 = points.get(points.size() - 2);
                RoutePoint p2 = points.get(points.size() - 1);
                double dx1 = p1.x - p0.x;
                double dy1 = p1.y - p0.y;
                double dx2 = p2.x - p1.x;
                double dy2 = p2.y - p1.y;
                // The angle at p1 between the incoming and outgoing segment comes from MathHelper
                // and is added for every new bend.
                double a = MathHelper.getAngleBetweenVectors(dx1, dy1, dx2, dy2);
                deltaAngle += a;
            }
        } else {
            points.add(point);
        }

    }

    /**
     * Appends without the duplicate check and without updating deltaAngle.
     */
    public void addPoints(ArrayList<RoutePoint> points) {
        this.points.addAll(points);
    }

    /**
     * Rebuilds through addPoint from each point's copy(), so deltaAngle is recomputed and
     * consecutive duplicates are dropped again.
     */
    public Route copy() {
        Route r = new Route();
        for (RoutePoint rp : points) {
            r.addPoint(rp.copy());
        }
        return r;
    }

    /**
     * Sums the straight segment lengths: (0,0), (3,4), (3,10) gives 5 + 6 = 11. Routes with zero
     * or one point give 0.
     */
    public double estimateLength() {
        double length = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            final RoutePoint p1 = points.get(i);
            final RoutePoint p2 = points.get(i + 1);
            length += Math.hypot(p1.x - p2.x, p1.y - p2.y);
        }
        return length;
    }

    /**
     * @param x
     * @param y
     * @return the distance to the route
     */
    public double getDistanceTo(final double x, final double y) {
        // Double.MAX_VALUE is returned when there are fewer than two points or every segment has
        // zero length.
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < getNumRoutePoints() - 1; i++) {
            final RoutePoint p1 = points.get(i);
            final RoutePoint p2 = points.get(i + 1);
            // vector from p1 to our test point
            final PointF v = new PointF((float) (x - p1.x), (float) (y - p1.y));
            // vector from p1 to p2
            final PointF v12 = new PointF((float) (p2.x - p1.x), (float) (p2.y - p1.y));
            final double segmentLength = p1.distanceTo(p2.x, p2.y);
            if (segmentLength == 0) { // skip degenerate segments
                continue;
            }
            v12.x /= segmentLength;
            v12.y /= segmentLength;
            // dot product of v and v12_norm
            final float t = v.x * v12.x + v.y * v12.y;
            final double d;
            if (t < 0) {
                d = p1.distanceTo(x, y);
            } else if (t > segmentLength) {
                d = p2.distanceTo(x, y);
            } else {
                v12.x *= t;
                v12.y *= t;
                final RoutePoint closest = new RoutePoint(p1.x + v12.x, p1.y + v12.y);
                d = closest.distanceTo(x, y);
            }
            if (d < dist) {
                dist = d;
            }
        }
        return dist;
    }

    /**
     * Measures only to the nearest vertex and ignores the points between vertices; an empty route
     * gives Double.MAX_VALUE.
     */
    public double getEstimatedDistanceTo(double x, double y) {
        double dist = Double.MAX_VALUE;
        for (RoutePoint rp : points) {
            double dx = Math.abs(rp.getX() - x);
            double dy = Math.abs(rp.getY() - y);
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d < dist) {
                dist = d;
            }
        }
        return dist;

    }

    public int getNumRoutePoints() {
        return points.size();
    }

    public RoutePoint getPoint(int index) {
        return points.get(index);
    }

    /**
     * @return all route records
     */
    public List<RoutePoint> getPoints() {
        return points;
    }

    /**
     * Replaces the list directly, so deltaAngle is not recomputed and duplicates are not filtered.
     */
    public void setPoints(List<RoutePoint> points) {
        this.points = points;
    }

    /**
     * Translates all route points along a vector
     * 
     * @param deltaX
     *            the x component of the vector
     * @param deltaY
     *            the y component of the vector
     */
    public void translate(double deltaX, double deltaY) {
        // Changes the point objects in place, so any list sharing them sees the shift; lengths and
        // deltaAngle stay valid because translation keeps relative positions.
        for (RoutePoint rp : getPoints()) {
            rp.x += deltaX;
            rp.y += deltaY;
        }
    }

}
