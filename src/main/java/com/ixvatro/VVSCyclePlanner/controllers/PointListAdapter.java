/*
 * Binds a list of TransportationPoint route stops to editable rows lettered A, B, C…. Each row has
 * a delete button and, after the first row, a button that switches the incoming leg between BIKE
 * and CARRY_BIKE. While drawing, getView also keeps each point's comingFrom linked to the previous
 * point. When the link is stale, it resets the leg to BIKE and reports it through the delegate's
 * setMot. With exactly two points the delete and mode controls are hidden, and deletion is ignored
 * below three points. setDelegate must be called before rows are drawn.
 */
package com.ixvatro.VVSCyclePlanner.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class PointListAdapter extends ArrayAdapter<TransportationPoint> {
	/**
	 * Mode codes stored in comingFromMot and passed to setMot. TransportationPoint's default of
	 * 107 equals BIKE.
	 */
	public static int CARRY_BIKE = 102, BIKE = 107;
	
	/**
	 * removeItem receives a row position. setMot receives the position, the mode code and the
	 * previous point, where the leg starts.
	 */
	public interface PointListAdapterDelegate{
		public void removeItem(int index);
		public void setOriginFromAdapter(View oView, Odv point, final int position);
		public void setDestinationFromAdapter(View dView, Odv point);
		public void setMot(int position, int mot, Odv point);
	}
	
	Context act;
	ArrayList<TransportationPoint> list;
	RoutingPanel rp;
	/**
	 * Static, so every adapter shares it and each constructor overwrites it.
	 */
	static LayoutInflater inflater;
	private PointListAdapterDelegate mDelegate;
		
	boolean showButton = true;
	
	public PointListAdapter(Context context, int id, ArrayList<TransportationPoint> list, RoutingPanel rp) {
		super(context, R.layout.routing_points_list_item, list);
		this.rp = rp;
		this.act = context;
		this.list = list;
		
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   
		
		}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		View vi = convertView;
		    
	    if(vi == null)  // if it's not recycled, initialize some attributes
		{
	    	vi = inflater.inflate(R.layout.routing_panel_points_list_item, parent, false);
	    	
	    	
	        holder = new ViewHolder();
	        holder.motSelection = (ImageView)vi.findViewById(R.id.list_vehicle_button);
	        holder.handler =  (ImageView)vi.findViewById(R.id.listview_handler);
	        holder.deleteButton =  (ImageView)vi.findViewById(R.id.list_delete_button);
	        holder.pointText = (AutoCompleteTextViewWithIcon)vi.findViewById(R.id.routing_activity_point_input);
	        vi.setTag(holder);
		}
	    else
	    {
	        holder = (ViewHolder) vi.getTag();
	    }
	    
	    View rightPadding = vi.findViewById(R.id.right_padding_view);
	    final View verticalDivider = vi.findViewById(R.id.list_vertical_divider);
	    
	    	    
	    TextView letter = (TextView)vi.findViewById(R.id.list_row_letter);
	    // Adding 65 gives the ASCII capital, e.g. position 0 → 'A'.
	    char c  = (char) (position + 65);	
	    letter.setText(String.valueOf(c));
	    
	    holder.deleteButton.setTag(position);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap does nothing with two or fewer points, so a route always keeps a start
				// and an end.
				if (list.size()>2)
					mDelegate.removeItem(position);				
			}
		});
	    
	    
	    // The via hint applies only to middle rows whose point exists but has an empty name; with
	    // 4 points, only positions 1 and 2 can qualify.
	    if (list.get(position).odvPoint != null && position > 0 && position < list.size()-1 &&(list.get(position) == null || list.get(position).odvPoint.getFullName().equals(""))){
	    	holder.pointText.setHint(R.string.routing_activity_via_input_hint);
	    	holder.pointText.setText("");
	    }
	    else if ((list.get(position).odvPoint == null || (list.get(position) != null && !list.get(position).odvPoint.getFullName().equals(""))) && list.get(position).odvPoint != null){
	    	holder.pointText.setText(list.get(position).odvPoint.getFullName());
	    }
	    else {
	    	holder.pointText.setText("");
	    }
	    
	    // With only start and end there is no leg to choose and nothing to delete. Controls are
	    // set VISIBLE again otherwise, because a recycled row may arrive with them hidden.
	    if (list.size() == 2){
	    	holder.deleteButton.setVisibility(View.GONE);
	    	holder.motSelection.setVisibility(View.GONE);
	    	rightPadding.setVisibility(View.GONE);
	    	verticalDivider.setVisibility(View.GONE);
	    	}
	    else {
	    	holder.deleteButton.setVisibility(View.VISIBLE);
	    	holder.motSelection.setVisibility(View.VISIBLE);
	    	rightPadding.setVisibility(View.VISIBLE);
	    	verticalDivider.setVisibility(View.VISIBLE);
	    }
	    
	        
	    
	    // comingFrom is compared by reference with the previous point. After points are reordered
	    // or replaced, the link no longer matches, so the leg reverts to BIKE and the delegate is
	    // told during drawing.
	    if (position != 0 && list.size() != 2 && list.get(position).comingFrom != list.get(position-1).odvPoint){
	    	list.get(position).comingFrom = list.get(position-1).odvPoint;
	    	
	    	list.get(position).comingFromMot = BIKE;
	    	mDelegate.setMot(position, BIKE, list.get(position-1).odvPoint);	    	
	    	holder.motSelection.setImageResource(R.drawable.orange_triptype_cycle);;
	    }
	    else {
	    	// The link is still valid, so the icon reflects the stored mode.
	    	if (position != 0 && list.size() != 2 && list.get(position).comingFrom == list.get(position-1).odvPoint){	    	
				if (list.get(position).comingFromMot == CARRY_BIKE)
		    		holder.motSelection.setImageResource(R.drawable.orange_triptype_takebikealong);
		    	else
		    		holder.motSelection.setImageResource(R.drawable.orange_triptype_cycle);
	    	}	    	
	    	else if (position == 0){
		    	holder.motSelection.setVisibility(View.GONE);
		    	rightPadding.setVisibility(View.GONE);
	    	}   	
	    }
	    
	    // A final copy is needed so the anonymous listener can reach the holder.
	    final ViewHolder holder1 = holder;
	    
	    // Toggles CARRY_BIKE to BIKE and anything else to CARRY_BIKE, updating the icon, the
	    // stored mode and the delegate. The button is hidden on row 0, so position-1 is valid
	    // whenever it can be tapped.
	    holder.motSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(position).comingFromMot == CARRY_BIKE){
					holder1.motSelection.setImageResource(R.drawable.orange_triptype_cycle);
			    	list.get(position).comingFromMot = BIKE;
			    	mDelegate.setMot(position, BIKE, list.get(position-1).odvPoint);	    		    	
		    	}
				else{
					holder1.motSelection.setImageResource(R.drawable.orange_triptype_takebikealong);
					mDelegate.setMot(position, CARRY_BIKE, list.get(position-1).odvPoint);
			    	list.get(position).comingFromMot = CARRY_BIKE;			    		    	
				}
				
			}
		});
	    return vi;
	}
	
	public void setDelegate(PointListAdapterDelegate delegate){
		this.mDelegate = delegate;
	}
	
	
	/**
	 * Child views of one row, stored as that row's tag.
	 */
	static class ViewHolder {
        ImageView handler;
        ImageView deleteButton;
        ImageView motSelection;
        EditText edt;
        AutoCompleteTextViewWithIcon pointText;
    }

}
