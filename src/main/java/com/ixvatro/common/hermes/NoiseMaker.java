package com.ixvatro.common.hermes;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.efa.basic.TurnInstruction;

/**
 * Speaks what the navigation reports: a welcome when it starts (if asked to), the next turn,
 * leaving the route and reaching the destination.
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
		} else if (msg == MessageHeaders.NEXT_TURN) {
			engine.speak(nextTurn(context, (Double) data[0], (TurnInstruction) data[1]));
		}
	}

	/**
	 * The words for a turn ahead, spoken and shown: "In 80 m: Rechts, Hauptstraße".
	 */
	public static String nextTurn(Context context, double metres, TurnInstruction turn) {
		String action = I18n.get("TripAction." + turn.getAction());
		if (turn.getLocationName() != null && turn.getLocationName().length() > 0)
			action += ", " + turn.getLocationName();
		return context.getString(R.string.hermes_next_turn).replace("$METRES$", String.valueOf(Math.round(metres))).replace("$ACTION$", action);
	}
}
