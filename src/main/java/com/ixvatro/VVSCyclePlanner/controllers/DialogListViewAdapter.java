/*
 * Shows a list of Odv points as rows in a dialog. Each row has a letter, the point's name (or a
 * hint when it has none) and a coordinate string supplied by the delegate. Rows are recycled
 * through a ViewHolder kept in each view's tag. setDelegate must be called before any row is
 * drawn, because getView asks the delegate for coordinates and the delete click calls it with the
 * row position. The letter is highlighted when the row's point matches the chosen point.
 */
package com.ixvatro.VVSCyclePlanner.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class DialogListViewAdapter extends ArrayAdapter<Odv> {
	/**
	 * The host supplies these callbacks. removeItem receives the position of the row whose delete
	 * button was tapped. calculateCoordinates returns the text shown under the name and can be
	 * passed a null item.
	 */
	public interface MapDialogListDelegate{
		public void removeItem(int index);
		public String calculateCoordinates(Odv point);
	}
	
	Context act;
	ArrayList<Odv> list;
	Odv chosen;
	RoutingPanel rp;
	/**
	 * Optional per-row labels. When it is null, rows are lettered from their position.
	 */
	public ArrayList<String> letterList;
	/**
	 * Static, so every adapter shares it and each constructor overwrites it.
	 */
	static LayoutInflater inflater;
	private MapDialogListDelegate mDelegate;
		
	boolean showButton = true;
	
	public DialogListViewAdapter(Context context, int id, ArrayList<Odv> list, ArrayList<String> letterList, RoutingPanel rp, Odv chosen) {
		super(context, R.layout.routing_points_list_item, list);
		this.rp = rp;
		this.act = context;
		this.list = list;
		this.letterList = letterList;
		this.chosen = chosen;
		
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		View vi = convertView;
		    
	    if(vi == null)  // if it's not recycled, initialize some attributes
		{
	    	vi = inflater.inflate(R.layout.dialog_points_list_item, parent, false);

	        // Caching the child views means a recycled row skips the findViewById lookups.
	        holder = new ViewHolder();

	        holder.handler =  (ImageView)vi.findViewById(R.id.listview_handler);
	        holder.deleteButton =  (ImageView)vi.findViewById(R.id.list_delete_button);
	        holder.pointText = (TextView)vi.findViewById(R.id.routing_activity_point_input);
	        holder.pointCoordinates= (TextView)vi.findViewById(R.id.routing_activity_point_coordinates);
	        vi.setTag(holder);
		}
	    else
	    {
	        holder = (ViewHolder) vi.getTag();
	    }
	    	    
	    TextView letter = (TextView)vi.findViewById(R.id.list_row_letter);
	    	    
	    if (this.letterList == null){
		    // Adding 65 gives the ASCII capital, e.g. position 2 → 67 → 'C'.
		    char c  = (char) (position + 65);	
			letter.setText(String.valueOf(c));
	    }
	    else{
	    	// letterList needs at least as many entries as the list has rows.
	    	letter.setText(letterList.get(position));
	    }
	    
	    // chosen must be non-null. Any one of the three tests is enough for the orange letter,
	    // including a distanceTo result below 150.
	    if(chosen.equalsForEFA(getItem(position)) || chosen.equalsIgnoreName(getItem(position))|| chosen.distanceTo(list.get(position)) < 150)
	    	letter.setTextColor(Color.parseColor("#f96706"));
	    else
	    	letter.setTextColor(Color.BLACK);
	    
	    holder.deleteButton.setTag(position);
		// The listener is set on every bind, so a recycled row removes the position it shows now,
		// not the one it was first built for.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDelegate.removeItem(position);				
			}
		});
	    
	    // The text is cleared first so a recycled row does not keep the previous point's name.
	    // Null items and empty names get a hint instead.
	    holder.pointText.setText("");
	    if (getItem(position) != null){
	    	if(!getItem(position).getFullName().equals("")){
	    	holder.pointText.setText(getItem(position).getFullName());
	    	}
	    	else{
	    		holder.pointText.setHint("Enter a point");
	    	}
	    }
	    else{
	    	holder.pointText.setHint("Enter a point");
	    }
	    // Called even when the item is null.
	    holder.pointCoordinates.setText(mDelegate.calculateCoordinates(getItem(position)));

	    return vi;
	}
	
	public void setDelegate(MapDialogListDelegate delegate){
		this.mDelegate = delegate;
	}
	
	
	/**
	 * Child views of one row, stored as that row's tag.
	 */
	static class ViewHolder {
        ImageView handler;
        ImageView deleteButton;
        TextView pointText;
        TextView pointCoordinates;
    }

}
