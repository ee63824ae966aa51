/*
 * Checks how Odv builds request parameters, trims its platform from the name, handles unknown
 * coordinates and compares points. Two static flags, IGNORE_STATELESS_ID and DEFAULT_MAP_TYPE, are
 * changed inside the tests, and reset restores them after each test.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** How a point is sent to the EFA and compared. */
public class OdvTest {

	@After
	public void reset() {
		Odv.IGNORE_STATELESS_ID = false;
		Odv.DEFAULT_MAP_TYPE = "MVTT";
	}

	@Test
	public void parameterStrings() {
		Odv stop = new Odv(3513353, 750400);
		stop.setAsStop("Hauptbahnhof", "5006118");
		// A stop with an id is sent by that id, with type stop.
		assertEquals("name_origin=5006118&type_origin=stop", stop.getParameterString("origin", "UTF-8"));

		Odv.DEFAULT_MAP_TYPE = "NBWT";
		Odv point = new Odv(3515868, 748480);
		// A bare coordinate is sent as x:y:map type, using whatever DEFAULT_MAP_TYPE holds at that
		// moment, here NBWT as set just above.
		assertEquals("name_via1=3515868.0:748480.0:NBWT&type_via1=coord", point.getParameterString("via1", "UTF-8"));

		Odv named = new Odv();
		named.setName("Königstraße");
		named.setPlaceName("Stuttgart");
		// Place and name are joined as "place, name" and URL-encoded in the given charset: ö takes
		// two bytes in UTF-8 and one in ISO-8859-1.
		assertEquals("name_destination=Stuttgart%2C+K%C3%B6nigstra%C3%9Fe&type_destination=any",
				named.getParameterString("destination", "UTF-8"));
		assertEquals("name_destination=Stuttgart%2C+K%F6nigstra%DFe&type_destination=any",
				named.getParameterString("destination", "ISO-8859-1"));

		// without stateless IDs a stop goes by its position
		Odv.IGNORE_STATELESS_ID = true;
		// The stop falls back to its coordinates, with the map type still set to NBWT.
		assertEquals("name_origin=3513353.0:750400.0:NBWT&type_origin=coord", stop.getParameterString("origin", "UTF-8"));
	}

	@Test
	public void theNameLosesOnlyTheAppendedPlatform() {
		// as a trip response names a stop with its platform "#3"
		Odv platform = new Odv();
		platform.setName("Stuttgart, Hauptbahnhof 3");
		platform.setPlatformString("von Gleis 3");
		assertEquals("Stuttgart, Hauptbahnhof", platform.getNameWithoutPlatform());
		// a platform without '#' is not appended to the name
		Odv stop = new Odv();
		stop.setName("Stuttgart, Hauptbahnhof");
		stop.setPlatformString("von Gleis 3");
		assertEquals("Stuttgart, Hauptbahnhof", stop.getNameWithoutPlatform());
	}

	@Test
	public void unknownPositionsAndComparison() {
		Odv current = new Odv();
		current.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		assertFalse(current.hasValidCoordinates());
		// distanceTo gives -1 when a point lacks valid coordinates; the second pair differs by 300
		// and 400, so the distance is 500.
		assertEquals(-1, current.distanceTo(new Odv(3513353, 750400)));
		assertEquals(500, new Odv(3513353, 750400).distanceTo(new Odv(3513653, 750800)));
		assertTrue(new Odv().equals(new Odv()));
		Odv copy = current.copy();
		copy.setName("x");
		// equals compares names and equalsIgnoreName does not, so a copy that differs only in its
		// name matches only the latter.
		assertFalse(copy.equals(current));
		assertTrue(copy.equalsIgnoreName(current));
	}
}
