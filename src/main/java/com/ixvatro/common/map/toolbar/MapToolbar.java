/*
 * Builds a horizontal row of four equally wide buttons: a stops toggle, a POI toggle, a
 * current-position toggle and a plain map-type button. The stop and POI toggles share one click
 * handler, which reports both of their states to the listener in a single call, together with the
 * POI draw classes from AppConfig. The current-position toggle lets the listener decide whether it
 * stays checked, and the map-type button only forwards the click. While no listener is set, clicks
 * change the toggles but nobody is told.
 */
package com.ixvatro.common.map.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

/**
 * Buttons over the map: show stops, show points of interest (Map_Surroundings_POIDrawClasses),
 * centre on the current position, choose the map type.
 */
public class MapToolbar extends LinearLayout {

	public interface ToolbarActionListener {
		/**
		 * @param poiDrawClasses ":"-joined draw classes of the POIs to show, empty for none
		 */
		void onMapToolbarPoiDrawingClassesChanged(String poiDrawClasses, boolean showStops);

		/**
		 * @return whether the button stays checked
		 */
		boolean onMapToolbarCurrentPositionClicked(boolean isChecked);

		void onMapToolbarMapTypeClicked();
	}

	private final ToggleButton stops;
	private final ToggleButton pois;
	private final ToggleButton currentPosition;
	private ToolbarActionListener listener;

	public MapToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		OnClickListener selectionChanged = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both toggles report through this one call, so the listener always receives the
				// stop and POI states together.
				onOdvTypeSelectionChanged();
			}
		};
		stops = toggle(R.string.map_toolbar_stops, selectionChanged);
		pois = toggle(R.string.map_toolbar_pois, selectionChanged);
		currentPosition = toggle(R.string.map_toolbar_current_position, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle has already flipped itself before onClick runs, and the listener's
				// answer overrides that; for example, returning false unchecks it again.
				if (listener != null)
					currentPosition.setChecked(listener.onMapToolbarCurrentPositionClicked(currentPosition.isChecked()));
			}
		});
		Button mapType = new Button(context);
		mapType.setText(R.string.map_toolbar_map_type);
		mapType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onMapToolbarMapTypeClicked();
			}
		});
		// A width of 0 with weight 1 splits the row evenly between the four buttons, in the order
		// they were added.
		addView(mapType, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// Setting the checked state here fires no click listener, so nothing is reported until
		// onOdvTypeSelectionChanged is called.
		stops.setChecked(true);
		pois.setChecked(true);
	}

	private ToggleButton toggle(int text, OnClickListener onClick) {
		ToggleButton button = new ToggleButton(getContext());
		String label = getContext().getString(text);
		button.setText(label);
		// The same label serves both states, so only the checked look shows the state.
		button.setTextOn(label);
		button.setTextOff(label);
		button.setOnClickListener(onClick);
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void setListener(ToolbarActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells the listener which points the stop and POI buttons select.
	 */
	public void onOdvTypeSelectionChanged() {
		String classes = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		if (listener != null)
			listener.onMapToolbarPoiDrawingClassesChanged(pois.isChecked() && classes != null ? classes : "", stops.isChecked());
	}
}
