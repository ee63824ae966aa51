/*
 * Checks I18n against the app's German text table: the used language, texts looked up by key,
 * has() for known and missing keys, and the fallback for a missing key.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Texts from the app's German text table by key. */
public class I18nTest {

	@Test
	public void knownKeysGiveGermanText() {
		assertEquals("de", I18n.usedLanguage);
		assertEquals("Fußweg zu", I18n.get("TripAction.WALK"));
		assertEquals("Standort unbekannt", I18n.get("GPS.UnknownPosition"));
		assertTrue(I18n.has("Minutes"));
	}

	@Test
	public void missingKeyComesBackAsItIs() {
		assertFalse(I18n.has("No.Such.Key"));
		// A missing key is returned unchanged as the text.
		assertEquals("No.Such.Key", I18n.get("No.Such.Key"));
	}
}
