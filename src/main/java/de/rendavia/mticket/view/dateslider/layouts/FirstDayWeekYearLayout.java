/*
 * Builds in code a slider container with a month-and-year slider and a first-day-of-week slider,
 * each given a labeler class name, a Formatter pattern and a width converted through
 * EosViewUtils.convertPixToDip. The shared dialog button row follows them.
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

public class FirstDayWeekYearLayout extends SliderContainer
{
	Context mContext;
	
	public FirstDayWeekYearLayout(Context context)
	{
		super(context, null);
		this.mContext = context;
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(parm);
		this.setId(0xA7);
		
		List<ScrollLayout> layouts = new ArrayList<ScrollLayout>();
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.MonthYearLabeler", "%tb %tY", EosViewUtils.convertPixToDip(90f, context), 0));
		// Shows "%td %ta" (two-digit day, short weekday), with FirstDayOfWeekLabeler as the
		// labeler.
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.FirstDayOfWeekLabeler", "%td %ta", EosViewUtils.convertPixToDip(120f, context), 0));
		
		for (ScrollLayout layout : layouts)
		{
			this.addView(layout);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.addView(inflater.inflate(R.layout.dateslider_dialog_buttons, null));
		// Built in code, so onFinishInflate is called here by hand after both sliders and the
		// button row exist.
		onFinishInflate();
	}

	
	
}
