package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.basic.Odv;

/**
 * Places as rows (OdvView) of a list or suggestion drop-down. A tap on a row goes to the view
 * click listener with the row, whose getOdv() is the place; header rows cannot be tapped.
 */
public class OdvListAdapter extends ArrayAdapter<Odv> {

	private View.OnClickListener viewOnClickListener = null;

	public OdvListAdapter(Context context) {
		super(context, 0);
	}

	/**
	 * Adds a place as it is, whatever the filter currently shows.
	 */
	public void addUnfiltered(Odv odv) {
		add(odv);
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.viewOnClickListener = listener;
	}

	@Override
	public boolean isEnabled(int position) {
		return !Odv.TYPE_HEADER.equals(getItem(position).getType());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OdvView row = convertView instanceof OdvView ? (OdvView) convertView : new OdvView(getContext());
		Odv odv = getItem(position);
		row.setOdv(odv);
		row.setTag(odv);
		boolean header = Odv.TYPE_HEADER.equals(odv.getType());
		row.setOnClickListener(header ? null : viewOnClickListener);
		row.setClickable(!header && viewOnClickListener != null);
		return row;
	}
}
