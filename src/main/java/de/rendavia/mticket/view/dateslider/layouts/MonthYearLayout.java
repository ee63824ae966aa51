/*
 * Builds in code a slider container with a year slider and a month slider, each given a labeler
 * class name, a Formatter pattern and a width converted through EosViewUtils.convertPixToDip. The
 * shared dialog button row is inflated and appended after them.
 */
package de.rendavia.mticket.view.dateslider.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.view.dateslider.ScrollLayout;
import de.rendavia.mticket.view.dateslider.SliderContainer;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;

public class MonthYearLayout extends SliderContainer
{
	Context mContext;
	
	public MonthYearLayout(Context context)
	{
		super(context, null);
		this.mContext = context;
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(parm);
		this.setId(0xA7);
		
		List<ScrollLayout> layouts = new ArrayList<ScrollLayout>();
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.YearLabeler", "%tY", EosViewUtils.convertPixToDip(150f, context), 0));
		// "%tB" gives the full month name, so this slider is wider than the "%tY" year slider.
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.MonthLabeler", "%tB", EosViewUtils.convertPixToDip(200f, context), 0));
		
		for (ScrollLayout layout : layouts)
		{
			this.addView(layout);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		this.addView(inflater.inflate(R.layout.dateslider_dialog_buttons, null));
		// Since no XML inflation happens, onFinishInflate is triggered manually once the sliders
		// and buttons are added.
		onFinishInflate();
	}

	
	
}
