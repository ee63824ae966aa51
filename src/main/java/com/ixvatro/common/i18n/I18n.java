package com.ixvatro.common.i18n;

import com.ixvatro.common.util.MDVLogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Texts by dotted key ("TripAction.WALK", "Minutes", ...) from the text table of the language
 * the app speaks, texts_<language>.properties (UTF-8) beside this class. A key without text comes
 * back as it is.
 */
public class I18n {

	/**
	 * Language of the texts, also sent to the EFA.
	 */
	public static String usedLanguage = "de";

	private static Properties texts;

	private static synchronized Properties texts() {
		if (texts == null) {
			texts = new Properties();
			InputStream in = I18n.class.getResourceAsStream("texts_" + usedLanguage + ".properties");
			if (in == null) {
				MDVLogger.e("I18n", "No text table for language " + usedLanguage);
			} else {
				try {
					texts.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				} catch (Exception e) {
					MDVLogger.e("I18n", "Text table not readable", e);
				}
			}
		}
		return texts;
	}

	public static String get(String key) {
		String text = texts().getProperty(key);
		return text != null ? text : key;
	}

	public static boolean has(String key) {
		return texts().containsKey(key);
	}
}
