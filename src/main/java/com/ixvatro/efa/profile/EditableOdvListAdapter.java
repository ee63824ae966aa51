/*
 * Adapts a list of FavoriteOdv items into editable rows whose layout and child view ids come from
 * an EditableOdvListAdapterSpec. getView builds each row from the spec and puts the item into the
 * row's OdvView. One click listener is shared by the delete button and the OdvView, so it must be
 * set with setViewOnClickListener before rows are built.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.efa.ui.views.odv.OdvView;

import org.acra.ErrorReporter;

public class EditableOdvListAdapter extends ArrayAdapter<FavoriteOdv> {
	
	private final int style;
	/**
	 * Holds the inflater and resource ids used to build and search each row.
	 */
	private final EditableOdvListAdapterSpec spec;
	
	private View.OnClickListener listener=null;

	public static class EditableOdvListAdapterSpec {
		public LayoutInflater inflator;
		public int viewId;
		public int deleteButtonId;
		public int dragButtonId;
		public int odvViewId;
	}

	public EditableOdvListAdapter(Context context, int style, EditableOdvListAdapterSpec spec) {
		// Passes resource id 0 because getView inflates rows from the spec itself.
		super(context,0);
		this.style = style;
		this.spec = spec;
	}
	
	public View.OnClickListener getListener() {
		return listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteOdv odv = getItem(position);

		// Inflate a new row unless the recycled view can be reused
		if(convertView==null || !(convertView instanceof OdvView)) {
			
			LinearLayout eov = (LinearLayout)spec.inflator.inflate(spec.viewId, null);
			ImageButton delete = (ImageButton)eov.findViewById(spec.deleteButtonId);
			// The delete button gets the listener only here, when the row is first inflated, and
			// not when a row is reused.
			delete.setOnClickListener(listener);
			OdvView ov = (OdvView)eov.findViewById(spec.odvViewId);
			ov.setOdv(odv);
			ov.setOnClickListener(listener);
			convertView = eov;
		}
		else {
			try {
				// Reused rows only rebind the item and the listener. A failed lookup or cast is
				// reported along with the view's class name.
				OdvView ov = (OdvView)convertView.findViewById(spec.odvViewId);
				ov.setOdv(odv);
				ov.setOnClickListener(listener);
			} 
			catch (Exception ex) {
				ErrorReporter.getInstance().addCustomData("convertView.getClass", convertView.getClass().getName());
				ErrorReporter.getInstance().handleException(ex);
			}
		}

		return convertView;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener=listener;
	}
}
