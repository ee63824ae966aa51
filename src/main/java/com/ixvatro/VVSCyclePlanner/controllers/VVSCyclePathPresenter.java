/*
 * Fills the cycle path description with label/value rows, each followed by a separator: total
 * length in km, maximum and minimum height in m, and maximum incline in %. root, context and
 * cyclePath come from the superclass. The elevation values come from the data the updater attaches
 * to the path. addRow builds each row in code as a RelativeLayout 50 dp high, padded by
 * container_margin on every side. The label is pinned left, the value right, and both are centred
 * vertically.
 */
package com.ixvatro.VVSCyclePlanner.controllers;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

public class VVSCyclePathPresenter extends CyclepathPresenter {

	public VVSCyclePathPresenter(TabbedCyclePathsActivity callback,
			Context context, CyclePathDBHelper dbHelper, ImageLoader imageLoader) {
		super(callback, context, dbHelper, imageLoader);
	}
	
    @Override
    protected void switchToDescription()
    {
    	LinearLayout container = (LinearLayout)root.findViewById(R.id.cycle_path_details_container);
    	// The old rows are removed first, so switching to the description again does not stack
    	// duplicates.
    	container.removeAllViews();

    	addRow(container, context.getString(R.string.total_length), cyclePath.getLength()+" km");
		container.addView(UIHelper.generateSeparatorView(context));
    	// The int cast truncates the height, e.g. 412.9 shows as "412 m".
    	addRow(container, context.getString(R.string.max_height), (int)cyclePath.getElevationData().getMaxHeightMeters()+" m");
		container.addView(UIHelper.generateSeparatorView(context));
		addRow(container, context.getString(R.string.min_height), (int)cyclePath.getElevationData().getMinHeightMeters()+" m");
		container.addView(UIHelper.generateSeparatorView(context));
		addRow(container, context.getString(R.string.max_incline), cyclePath.getElevationData().getMaxInclinePercent()+" %");
		container.addView(UIHelper.generateSeparatorView(context));
    }

	protected void addRow(LinearLayout container, String left, String right)
	{
		// The 50 dp height is converted to pixels, so the row is the same physical size on any
		// screen density.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UIHelper.convertDpToPixelAsInt(50, context));
    	
    	int margin = (int)context.getResources().getDimension(R.dimen.container_margin);
    	
    	RelativeLayout rl = new RelativeLayout(context);
    	rl.setPadding(margin, margin, margin, margin);
    	rl.setLayoutParams(params);
    	container.addView(rl);

    	RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params1.addRule(RelativeLayout.CENTER_VERTICAL);
    	params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    	TextView leftView = new TextView(context);
    	leftView.setText(left);
    	leftView.setLayoutParams(params1);
    	rl.addView(leftView);

    	// Both text views span the full row width and overlap. The right view's RIGHT gravity is
    	// what puts its text at the right edge.
    	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params2.addRule(RelativeLayout.CENTER_VERTICAL);
    	params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    	TextView rightView = new TextView(context);
    	rightView.setGravity(Gravity.RIGHT);
    	rightView.setLayoutParams(params2);
    	rightView.setText(right);
    	rl.addView(rightView);
	}
	
}
