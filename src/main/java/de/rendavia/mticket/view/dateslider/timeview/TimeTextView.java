/*
 * Shows one slider unit's label and keeps its inclusive start and end times. The values come
 * either from a TimeObject built by a Labeler or from another TimeView. Units flagged out of range
 * are drawn light grey, the others black.
 */
package de.rendavia.mticket.view.dateslider.timeview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import de.rendavia.mticket.view.dateslider.TimeObject;

/**
 * One unit of a date slider as a label; units out of the allowed range are greyed.
 */
public class TimeTextView extends TextView implements TimeView {

    private long mStartTime;
    private long mEndTime;
    private boolean mOutOfBounds;

    public TimeTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
        // Sets the colour to black and the flag to false, so a new view counts as in range until
        // told otherwise.
        setOutOfBounds(false);
    }

    public void setVals(TimeObject time) {
        setText(time.text);
        mStartTime = time.startTime;
        mEndTime = time.endTime;
    }

    /**
     * Copies another view's text and bounds but not its out-of-bounds flag or colour, which the
     * caller sets separately.
     */
    public void setVals(TimeView time) {
        setText(time.getTimeText());
        mStartTime = time.getStartTime();
        mEndTime = time.getEndTime();
    }

    public void setOutOfBounds(boolean outOfBounds) {
        mOutOfBounds = outOfBounds;
        setTextColor(outOfBounds ? Color.LTGRAY : Color.BLACK);
    }

    public boolean isOutOfBounds() {
        return mOutOfBounds;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getTimeText() {
        return getText().toString();
    }
}
