package de.rendavia.mticket.view.dateslider;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import de.rendavia.mticket.view.dateslider.labeler.Labeler;
import de.rendavia.mticket.view.dateslider.timeview.TimeTextView;
import de.rendavia.mticket.view.dateslider.timeview.TimeView;

import java.util.Calendar;
import java.util.List;

/**
 * One slider of the date slider: a row of units of one size (years, months, days, ...) with the
 * unit of the current time in the middle. Dragging it sideways by one unit's width moves the time by
 * one unit; its {@link SliderContainer} then decides the time that is shown.
 */
public class ScrollLayout extends LinearLayout {

    /** Units shown at once; the middle one holds the current time. */
    private static final int UNITS = 7;

    interface OnScrollListener {
        /** The slider was moved to this time; direction is +1 for later, -1 for earlier. */
        void onScroll(long time, int direction);
    }

    private final Labeler mLabeler;
    private final int mObjWidth;
    private OnScrollListener mListener;
    private long mTime;
    private float mLastX;
    private int mOffset;

    /**
     * @param labelerClass name of the {@link Labeler} subclass of the units
     * @param formatString the units' label, a java.util.Formatter pattern
     * @param objWidth     width of one unit in pixels
     * @param objHeight    height of one unit in pixels; 0 for the label's own height
     */
    public ScrollLayout(Context context, String labelerClass, String formatString, int objWidth, int objHeight) {
        super(context);
        try {
            mLabeler = (Labeler) Class.forName(labelerClass).getConstructor(String.class).newInstance(formatString);
        } catch (Exception e) {
            throw new IllegalArgumentException("no labeler " + labelerClass, e);
        }
        mObjWidth = objWidth;
        setOrientation(HORIZONTAL);
        for (int i = 0; i < UNITS; i++) {
            addView(new TimeTextView(context), new LayoutParams(objWidth, objHeight > 0 ? objHeight : LayoutParams.WRAP_CONTENT));
        }
    }

    void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    void setMinuteInterval(int minutes) {
        mLabeler.setMinuteInterval(minutes);
    }

    /**
     * Shows the units around the time, those outside [min, max] and, for days, those on a
     * blacklisted weekday (0 = Sunday) marked as out of bounds.
     */
    void setTime(long time, long min, long max, List<Integer> weekdayBlackList) {
        mTime = time;
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < UNITS; i++) {
            TimeObject unit = mLabeler.getElem(mLabeler.add(time, i - UNITS / 2));
            TimeView view = (TimeView) getChildAt(i);
            view.setVals(unit);
            day.setTimeInMillis(unit.startTime);
            view.setOutOfBounds(unit.endTime < min || unit.startTime > max
                    || (mLabeler.isDayUnit() && weekdayBlackList.contains(day.get(Calendar.DAY_OF_WEEK) - 1)));
        }
        scrollToOffset();
    }

    private void scrollToOffset() {
        scrollTo((UNITS / 2) * mObjWidth + mObjWidth / 2 - getWidth() / 2 + mOffset, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollToOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += (int) (mLastX - event.getX());
                mLastX = event.getX();
                while (Math.abs(mOffset) > mObjWidth / 2 && mListener != null) {
                    int direction = mOffset > 0 ? 1 : -1;
                    long before = mTime;
                    mOffset -= direction * mObjWidth;
                    mListener.onScroll(mLabeler.add(mTime, direction), direction);
                    if (mTime == before) {
                        // at a limit: the slider stays where it is
                        mOffset = 0;
                    }
                }
                scrollToOffset();
                return true;
            default:
                mOffset = 0;
                scrollToOffset();
                return true;
        }
    }
}
