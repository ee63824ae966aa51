/*
 * Builds a dialog that lists a cycle path's elevation figures as label and value rows. show
 * creates a vertical layout, lets addContent fill it and sets it as the dialog's content.
 * Subclasses override addContent to place more views around the rows. Without elevation data a
 * single row with the label alone is shown.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.http.elevation.ElevationData;

/**
 * The elevation figures of a cycle path: length, heights and inclines.
 */
public class ElevationProfileDialog {

	protected final CycleCommonActivity activity;
	protected final CyclePath cyclePath;

	public ElevationProfileDialog(CycleCommonActivity activity, CyclePath cyclePath) {
		this.activity = activity;
		this.cyclePath = cyclePath;
	}

	public void show() {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.elevation_profile);
		builder.setSubTitle(cyclePath.getTitle());
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		addContent(content);
		builder.setContentView(content);
		builder.setCloseButtonText(R.string.close);
		builder.create().show();
	}

	/**
	 * Fills the dialog's content.
	 */
	protected void addContent(LinearLayout content) {
		// Null data gives one row that says no data is available; its empty value makes addRow
		// print the label alone.
		ElevationData data = cyclePath.getElevationData();
		if (data == null) {
			addRow(content, activity.getString(R.string.no_elevation_data_available), "");
			return;
		}
		// Lengths and heights are rounded to the nearest whole metre, e.g. 123.6 becomes 124 m.
		addRow(content, activity.getString(R.string.total_length), Math.round(data.getLength()) + " m");
		addRow(content, activity.getString(R.string.max_height), Math.round(data.getMaxHeightMeters()) + " m");
		addRow(content, activity.getString(R.string.min_height), Math.round(data.getMinHeightMeters()) + " m");
		addRow(content, activity.getString(R.string.origin_height), Math.round(data.getOrigHeightMeter()) + " m");
		addRow(content, activity.getString(R.string.destination_height), Math.round(data.getDestHeightMeter()) + " m");
		addRow(content, activity.getString(R.string.total_upward), Math.round(data.getTotalUpwardMeters()) + " m");
		addRow(content, activity.getString(R.string.total_downward), Math.round(data.getTotalDownwardMeters()) + " m");
		// Incline and decline percentages are printed as returned, without rounding.
		addRow(content, activity.getString(R.string.max_incline), data.getMaxInclinePercent() + " %");
		addRow(content, activity.getString(R.string.max_decline), data.getMaxDeclinePercent() + " %");
	}

	private void addRow(LinearLayout content, String label, String value) {
		TextView row = new TextView(activity);
		// The padding is the container margin at the sides and half of it above and below; integer
		// division, so a margin of 15 px gives 7 px.
		int margin = (int) activity.getResources().getDimension(R.dimen.container_margin);
		row.setPadding(margin, margin / 2, margin, margin / 2);
		// An empty value gives a row with the label alone and no colon.
		row.setText(value.length() == 0 ? label : label + ": " + value);
		content.addView(row);
	}
}
