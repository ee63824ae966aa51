/*
 * Draws one marker of a vertical timeline: a light gray circle, optional lines above it (lead-in)
 * and below it (lead-out), and, when percentageFilled is zero or more, a darker overlay in which
 * the lead-out is filled in proportion to the percentage. Setters only store state; only
 * setPercentageFilled requests a redraw.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIndicatorVertical extends View {

	public ProgressIndicatorVertical(Context context) {
		super(context);
		init();
	}

	public ProgressIndicatorVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * -1 hides the overlay; values above 100 make the overlay line run past the bottom of the
	 * view.
	 */
	private int percentageFilled = -1;
	private Paint indicatorPaint;
	private Paint indicatorBackPaint;	
	private boolean isMajorEvent = true;
	private boolean drawLeadIn = false;
	private boolean drawLeadOut = false;
	
	protected void init() {
		indicatorBackPaint = new Paint();
		indicatorBackPaint.setAntiAlias(true);
		indicatorBackPaint.setColor(Color.LTGRAY);
		indicatorBackPaint.setStrokeWidth(10);
		
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(Color.GRAY);
		indicatorPaint.setStrokeWidth(10);
	}

	/**
	 * Circle centre is at paddingLeft + 13 and paddingTop + 32, radius 13 for major and 9 for
	 * minor events; lead-in runs from the top edge to the centre, lead-out from the centre to the
	 * view's height.
	 */
	@Override
	public void draw(Canvas c) {
		int x = getPaddingLeft() + 13;
		int y = getPaddingTop() + 32;
		int h = getHeight();
		indicatorBackPaint.setColor(Color.LTGRAY);
		
		//Leadin
		if(drawLeadIn)
		{
			c.drawLine(x, 0, x, y, indicatorBackPaint);	
		}
		
		//Leadout
		if(drawLeadOut)
		{
			c.drawLine(x, y, x, h, indicatorBackPaint);	
		}
		
		//Draw Circle
		if(isMajorEvent) {
			c.drawCircle(x, y, 13, indicatorBackPaint);
		}else{
			c.drawCircle(x, y, 9, indicatorBackPaint);
		}
		
		if(percentageFilled >= 0) {
			indicatorPaint.setColor(Color.GRAY);
			
			//Leadin
			if(drawLeadIn)
			{
				c.drawLine(x, 0, x, y, indicatorPaint);	
			}
			
			//Leadout
			if(drawLeadOut)
			{
				// Example: height 132, y 32 and 50 percent give (100 / 100.0 * 50) = 50, so the
				// line ends at 82.
				int afterHeight = (int)((h - y) / 100.0 * percentageFilled);	
				c.drawLine(x, y, x, y+afterHeight, indicatorPaint);	
			}		
			
			//Draw Circle
			if(isMajorEvent) {
				c.drawCircle(x, y, 13, indicatorPaint);
			}else{
				c.drawCircle(x, y, 9, indicatorPaint);
			}
		}
	}
	
	public int getPercentageFilled() {
		return percentageFilled;
	}
	
	public boolean isDrawLeadIn() {
		return drawLeadIn;
	}
	
	public boolean isDrawLeadOut() {
		return drawLeadOut;
	}
	
	public boolean isMajorEvent() {
		return isMajorEvent;
	}
	
	public void setDrawLeadIn(boolean drawLeadIn) {
		this.drawLeadIn = drawLeadIn;
	}
	
	public void setDrawLeadOut(boolean drawLeadOut) {
		this.drawLeadOut = drawLeadOut;
	}
	
	/**
	 * Unlike setPercentageFilled, this and the other flag setters do not invalidate, so changes
	 * show on the next redraw.
	 */
	public void setMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
	}
	
	public void setPercentageFilled(int percentageFilled) {
		this.percentageFilled = percentageFilled;
		
		// postInvalidate lets progress be set from a thread other than the UI thread.
		postInvalidate();
	}
}
