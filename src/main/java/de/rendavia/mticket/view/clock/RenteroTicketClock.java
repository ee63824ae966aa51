/*
 * A clock view that draws a filled oval in a chosen color as its background and starts at the
 * current calendar time, which it reads once from ServiceUtils and passes to the inherited
 * setTime. The constructors that take attributes, and configure(int), share that one-time start
 * through the null check on mInitialTime.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import de.rendavia.mticket.common.ServiceUtils;

import java.util.Calendar;

public class RenteroTicketClock extends BaseClock
{
	
	/**
	 * Stays null until setInitialTime first runs. After that it is never replaced, so calling
	 * configure again keeps the first time.
	 */
	private Calendar mInitialTime = null;
	private Drawable mBackground = null;
	
	public RenteroTicketClock(Context context)
	{
		// Sets neither the time nor the background; configure(int) does both.
		super(context);
	}
	
	public RenteroTicketClock(Context context, int color)
	{
		super(context);
		configure(color);
	}
	
	public RenteroTicketClock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setInitialTime();
	}
	
	public RenteroTicketClock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setInitialTime();
	}
	
	private void setInitialTime()
	{
		// Guard that makes the start time one-shot: a configure call after an attribute
		// constructor only changes the background.
		if (mInitialTime == null)
		{
			mInitialTime = ServiceUtils.getCurrentCalendar(getContext());
			setTime(mInitialTime);
		}
	}
	
	public void configure(int color)
	{
		setInitialTime();
		mBackground = getCircleShape(color);
		setBackgroundDrawable(mBackground);
	}
	
	/**
	 * Creates a circle shape for a given color
	 */
	private Drawable getCircleShape(int color)
	{
		// OvalShape fills the drawable's bounds, so the shape is a circle only when the view is
		// square.
		ShapeDrawable d = new ShapeDrawable(new OvalShape());
		d.getPaint().setColor(color);
		return d;
	}
	
}
