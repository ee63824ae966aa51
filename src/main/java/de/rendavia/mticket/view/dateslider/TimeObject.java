/*
 * Holds a label with start and end times as long values, plus an optional weekday list, in final
 * fields; the list stays null when the three-argument constructor is used.
 */
package de.rendavia.mticket.view.dateslider;

import java.util.List;

public class TimeObject
{
	public final List<Integer> weekdayBlackList;
	public final CharSequence text;
	public final long startTime;
	public final long endTime;
	
	public TimeObject(CharSequence text, long startTime, long endTime)
	{
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
		this.weekdayBlackList = null;
	}
	
	public TimeObject(CharSequence text, long startTime, long endTime, List<Integer> weekdayBlackList)
	{
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
		this.weekdayBlackList = weekdayBlackList;
	}
}
