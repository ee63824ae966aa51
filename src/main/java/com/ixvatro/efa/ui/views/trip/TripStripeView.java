/*
 * Rebuilds all child views on each setTrip and empties them on clear. Each item's click handler
 * reads the listener at tap time, so a listener set after the trip still receives clicks.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.ui.views.ImageWithNameView;

/**
 * A trip as a strip that scrolls sideways: first its overview (duration and length), then each
 * part (means of transport, line, minutes) followed by its turn instructions. Tapping an item
 * tells the listener.
 */
public class TripStripeView extends HorizontalScrollView implements ITripStripeView {

	public interface TripStripeViewClickListener {
		void onTripOverviewClicked(Trip trip);

		void onTripStripePartialTripClicked(PartialTrip partialTrip);

		void onTripStripeTurnInstructionClicked(TurnInstruction turnInstruction);
	}

	private final LinearLayout strip;
	private TripStripeViewClickListener listener;
	/**
	 * The overview's click reports this field, so it names the trip shown at the time of the tap.
	 */
	private Trip trip;

	public TripStripeView(Context context) {
		this(context, null);
	}

	public TripStripeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		strip.setGravity(Gravity.CENTER_VERTICAL);
		addView(strip);
	}

	@Override
	public void setTripStripeListener(TripStripeViewClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTrip(Trip trip) {
		this.trip = trip;
		// Old items are removed first, so a second setTrip replaces the strip rather than adding
		// to it; a null trip leaves the strip empty, as clear does.
		strip.removeAllViews();
		if (trip == null)
			return;
		// Divides the length by 100, rounds, then divides by 10.0, turning metres into kilometres
		// with one decimal: 12345 gives 123 and then 12.3 km.
		TextView overview = item(trip.getDurationMin() + " " + I18n.get("Minutes") + "\n" + Math.round(trip.estimateRouteLength() / 100) / 10.0
				+ " km");
		overview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onTripOverviewClicked(TripStripeView.this.trip);
			}
		});
		strip.addView(overview);
		for (final PartialTrip pt : trip.getPartialTrips()) {
			ImageWithNameView part = new ImageWithNameView(getContext());
			// The icon key is mot followed by the means of transport, e.g. mot5 for value 5.
			Bitmap icon = ImageHelper.getBitmap(getContext(), "mot" + pt.getMot());
			// A line name, when present, is followed by one space before the minutes.
			String line = pt.getLineName() != null && pt.getLineName().length() > 0 ? pt.getLineName() + " " : "";
			// Stamps are in milliseconds: 600000 ms between departure and arrival shows as 10, and
			// a negative difference shows as 0.
			part.setLine(icon, line + Math.max(0, (pt.getArrivalStamp() - pt.getDepartureStamp()) / 60000) + " " + I18n.get("Minutes"));
			part.setPadding(8, 8, 8, 8);
			part.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onTripStripePartialTripClicked(pt);
				}
			});
			strip.addView(part);
			for (final TurnInstruction ti : pt.getTurnInstructions()) {
				String direction = I18n.get("TripAction." + ti.getAction());
				// Each turn shows its translated action, the location only when it has one, and
				// the distance rounded to whole metres.
				TextView turn = item(direction + (ti.getLocationName() != null ? "\n" + ti.getLocationName() : "") + "\n"
						+ Math.round(ti.getDistance()) + " m");
				turn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onTripStripeTurnInstructionClicked(ti);
					}
				});
				strip.addView(turn);
			}
		}
	}

	private TextView item(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setPadding(12, 8, 12, 8);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	@Override
	public void clear() {
		trip = null;
		strip.removeAllViews();
	}

	/**
	 * Nothing runs while the strip is shown, so pausing and resuming only keep the scroll position.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
