/*
 * Shows BaseLocation suggestions in an autocomplete dropdown. Each row is inflated from
 * rentero_autocomplete_location_row and shows the location's complete name. getView takes each
 * row's label from getStringFromObject, so changing how a location is turned into text there also
 * changes what the dropdown shows.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.view.edittext.autocomplete.AutoCompleteArrayAdapter;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

public class LocationAutoCompleteAdapter extends AutoCompleteArrayAdapter<BaseLocation> {

	/**
	 * Passes null as the initial list; what an empty adapter means then depends on
	 * AutoCompleteArrayAdapter.
	 */
	public LocationAutoCompleteAdapter(final Context context) {
		super(context, R.layout.rentero_autocomplete_location_row, null);
	}

	public LocationAutoCompleteAdapter(final Context context, final List<BaseLocation> locations) {
		super(context, R.layout.rentero_autocomplete_location_row, locations);
	}

	@Override
	public String getStringFromObject(final int position) {
		BaseLocation location = getItem(position);
		// The location at this position must be non-null, otherwise getCompleteName throws a
		// NullPointerException.
		return location.getCompleteName();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		// Reuses a recycled row when the list supplies one and inflates only otherwise;
		// attachToRoot is false, so the list itself adds the returned row to parent.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.rentero_autocomplete_location_row, parent, false);
		}

		// The row comes from the inflated layout, so this id must exist in
		// rentero_autocomplete_location_row.
		TextView tv = (TextView) row.findViewById(R.id.rentero_autocomplete_location_row_text);
		tv.setText(getStringFromObject(position));
		return row;
	}

}
