/*
 * Converts between the NBWT map system and WGS84 decimal degrees, both ways, on two known points;
 * on the WGS84 side x is longitude and y latitude. Also checks that building a transformer for an
 * unknown system name is refused.
 */
package com.ixvatro.common.util.coords.transformation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map system NBWT against WGS84 degrees, on points of known position. */
public class CoordinateTransformerTest {

	@Test
	public void stuttgartMainStationBothWays() {
		Coordinate wgs = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]").transformCoordinate(new Coordinate(3513353, 750400));
		assertEquals(9.1817, wgs.getX(), 0.0001);
		assertEquals(48.7838, wgs.getY(), 0.0001);

		Coordinate map = new CoordinateTransformer("WGS84[DD.ddddd]", "NBWT").transformCoordinate(new Coordinate(9.3050, 48.7383));
		// Map results are checked to within one unit.
		assertEquals(3522434, map.getX(), 1);
		assertEquals(755430, map.getY(), 1);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownSystemIsRefused() {
		new CoordinateTransformer("MVTT", "WGS84[DD.ddddd]");
	}
}
