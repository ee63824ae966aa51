/*
 * Contract for a time view that takes values from a TimeObject or another view and reports its
 * time range, text and bounds flag.
 */
package de.rendavia.mticket.view.dateslider.timeview;

import de.rendavia.mticket.view.dateslider.TimeObject;

public interface TimeView {
	
	public void setVals(TimeObject time);
	public void setVals(TimeView time);
	
	public void setOutOfBounds(boolean val);
	public boolean isOutOfBounds();
	
	public long getStartTime();
	public long getEndTime();
	
	public String getTimeText();
	
}
