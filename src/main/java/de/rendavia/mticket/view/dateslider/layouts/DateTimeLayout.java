/*
 * Builds in code a slider container with four scroll sliders (month and year, day, hour, minute),
 * followed by the shared dialog button row inflated from a layout resource. Each slider gets a
 * labeler class name, a Formatter date pattern and a width converted through
 * EosViewUtils.convertPixToDip.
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

public class DateTimeLayout extends SliderContainer
{
	Context mContext;
	
	public DateTimeLayout(Context context)
	{
		super(context, null);
		this.mContext = context;
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(parm);
		this.setId(0xA7);
		
		List<ScrollLayout> layouts = new ArrayList<ScrollLayout>();
		// "%tb %tY" formats as short month name plus four-digit year, and "%td %ta" as two-digit
		// day plus short weekday name.
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.MonthYearLabeler", "%tb %tY", EosViewUtils.convertPixToDip(180f, context), 0));
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.DayDateLabeler", "%td %ta", EosViewUtils.convertPixToDip(120f, context), 0));
		// "%tk" prints the 24-hour hour without padding, and "%tM" prints the two-digit minute.
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.HourLabeler", "%tk", EosViewUtils.convertPixToDip(90f, context), 0));
		layouts.add(new ScrollLayout(context, "de.rendavia.mticket.view.dateslider.labeler.MinuteLabeler", "%tM", EosViewUtils.convertPixToDip(45f, context), 0));
		
		
		// Sliders are added in list order, before the button row.
		for (ScrollLayout layout : layouts)
		{
			this.addView(layout);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		this.addView(inflater.inflate(R.layout.dateslider_dialog_buttons, null));
		// The container is built in code rather than inflated from XML, so the framework does not
		// call onFinishInflate; it is called here once all children exist.
		onFinishInflate();
	}

	
	
}
