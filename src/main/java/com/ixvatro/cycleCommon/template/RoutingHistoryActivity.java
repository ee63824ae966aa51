/*
 * Builds the history screen in code: a ListView over ProfileManager's last trips, a padded text as
 * its empty view, and rows made by createRow. The trip list is read once in onCreate, and the
 * returned position indexes that list in the order it had then.
 */
package com.ixvatro.cycleCommon.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

/**
 * The routes planned before, newest first. Choosing one returns its position in
 * ProfileManager.getLastTrips() under EXTRA_SELECTED_ITEM.
 */
public class RoutingHistoryActivity extends CycleCommonActivity {

	public static final String EXTRA_SELECTED_ITEM = "com.ixvatro.RoutingHistoryActivity.SelectedItem";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once: the adapter shows this list as it stood when the screen was created.
		final List<Connection> trips = ProfileManager.getInstance().getLastTrips();
		ListView list = new ListView(this);
		list.setBackgroundResource(R.color.list_background);
		setContentView(list);

		// setContentView must come first, because the empty view is added to the list's parent,
		// which exists only once the list is the content view. setEmptyView alone does not attach
		// a view to the screen.
		TextView empty = new TextView(this);
		empty.setText(R.string.routing_history_empty);
		int margin = (int) getResources().getDimension(R.dimen.container_margin);
		empty.setPadding(margin, margin, margin, margin);
		((ViewGroup) list.getParent()).addView(empty);
		list.setEmptyView(empty);

		// Resource id 0 is passed because getView builds every row itself and never inflates one.
		// convertView is ignored, so each call makes a new row.
		list.setAdapter(new ArrayAdapter<Connection>(this, 0, trips) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createRow(getItem(position));
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The row position equals the index in trips, since the adapter shows them in list
				// order.
				data.putExtra(EXTRA_SELECTED_ITEM, position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * A row: origin and destination, and the vias where the app shows them.
	 */
	private View createRow(Connection trip) {
		int margin = (int) getResources().getDimension(R.dimen.container_margin);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(margin, margin, margin, margin);

		TextView origin = new TextView(this);
		origin.setText(getString(R.string.origin) + ": " + trip.getOrigin().getFullName());
		origin.setTextColor(getResources().getColor(R.color.text_dark));
		row.addView(origin);

		// Vias appear only when the config flag is set and the trip has a via list. Each via is
		// inflated with row as parent but not attached, which gives it LinearLayout layout params
		// before addView.
		if (AppConfig.getInstance().Routing_Show_Vias_In_History && trip.getVias() != null) {
			for (Odv via : trip.getVias()) {
				View viaRow = LayoutInflater.from(this).inflate(R.layout.history_activity_list_item, row, false);
				((TextView) viaRow.findViewById(R.id.via_name)).setText(via.getName());
				((TextView) viaRow.findViewById(R.id.via_place)).setText(via.getPlaceName());
				row.addView(viaRow);
			}
		}

		TextView destination = new TextView(this);
		destination.setText(getString(R.string.destination) + ": " + trip.getDestination().getFullName());
		destination.setTextColor(getResources().getColor(R.color.text_dark));
		row.addView(destination);
		return row;
	}
}
