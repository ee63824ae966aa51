package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks texts through the device's text-to-speech engine, in the given language or, when the
 * engine lacks it, in the fallback language.
 */
public class TextToSpeechEngine implements TextToSpeech.OnInitListener {

	private final TextToSpeech tts;
	private final String language;
	private final String fallbackLanguage;
	private boolean ready = false;

	public TextToSpeechEngine(Context context, String language, String fallbackLanguage) {
		this.language = language;
		this.fallbackLanguage = fallbackLanguage;
		this.tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS)
			return;
		int result = tts.setLanguage(new Locale(language));
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
			result = tts.setLanguage(new Locale(fallbackLanguage));
		ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Speaks the text after what is being spoken; false while the engine is not ready.
	 */
	public boolean speak(String text) {
		if (!ready)
			return false;
		return tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode())) == TextToSpeech.SUCCESS;
	}

	public void shutdown() {
		ready = false;
		tts.shutdown();
	}
}
