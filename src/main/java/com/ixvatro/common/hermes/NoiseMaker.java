package com.ixvatro.common.hermes;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

/**
 * Speaks what the navigation reports: a welcome when it starts (if asked to), leaving the route
 * and reaching the destination.
 */
public class NoiseMaker implements HermesListener {

	private final Context context;
	private final TextToSpeechEngine engine;
	private boolean speakWelcomeMessage = false;

	public NoiseMaker(Context context, TextToSpeechEngine engine) {
		this.context = context;
		this.engine = engine;
	}

	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		if (msg == MessageHeaders.TURNED_ON && speakWelcomeMessage) {
			engine.speak(context.getString(R.string.hermes_welcome));
		} else if (msg == MessageHeaders.STATUS_OFF_TRACK) {
			engine.speak(context.getString(R.string.hermes_off_track));
		} else if (msg == MessageHeaders.DESTINATION_REACHED) {
			engine.speak(context.getString(R.string.hermes_destination_reached));
		}
	}
}
