package com.ixvatro.common.map.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

/**
 * The bar that stands for the map: the current place, an icon that centres the map on it, and
 * icons that close the map or show it full screen.
 */
public class MapBarView extends LinearLayout {

	/** How far the map is open. */
	public enum MapStatus {
		CLOSED, HALF, FULL
	}

	private final ImageView gpsStatusIcon;
	private final TextView text;
	private final ImageView minIcon;
	private final ImageView maxIcon;

	public MapBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		gpsStatusIcon = icon(R.drawable.map_control_current_position);
		text = new TextView(context);
		text.setSingleLine(true);
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		minIcon = icon(R.drawable.map_control_zoom_out);
		maxIcon = icon(R.drawable.map_control_zoom_in);
		setStatus(MapStatus.CLOSED);
	}

	private ImageView icon(int drawable) {
		ImageView icon = new ImageView(getContext());
		icon.setImageResource(drawable);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return icon;
	}

	/**
	 * Closed, the bar only names the place; half open it can close or enlarge the map; full it
	 * can close it.
	 */
	public void setStatus(MapStatus status) {
		minIcon.setVisibility(status == MapStatus.CLOSED ? View.GONE : View.VISIBLE);
		maxIcon.setVisibility(status == MapStatus.HALF ? View.VISIBLE : View.GONE);
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public View getGpsStatusIcon() {
		return gpsStatusIcon;
	}

	public View getMinIcon() {
		return minIcon;
	}

	public View getMaxIcon() {
		return maxIcon;
	}
}
