package de.rendavia.mticket.view.dateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Stacks the {@link ScrollLayout}s of a date slider and keeps them on one time, which stays within
 * the minimum and maximum time and off blacklisted weekdays.
 */
public class SliderContainer extends LinearLayout {

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }

    private final List<ScrollLayout> mSliders = new ArrayList<ScrollLayout>();
    private final Calendar mTime = Calendar.getInstance();
    private long mMinTime = Long.MIN_VALUE;
    private long mMaxTime = Long.MAX_VALUE;
    private int mMinuteInterval = 1;
    private List<Integer> mWeekDayBlackList = Collections.emptyList();
    private OnTimeChangeListener mListener;

    public SliderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Wires up the sliders among the children, once all of them are added. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSliders.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ScrollLayout) {
                ScrollLayout slider = (ScrollLayout) child;
                slider.setMinuteInterval(mMinuteInterval);
                slider.setOnScrollListener(new ScrollLayout.OnScrollListener() {
                    public void onScroll(long time, int direction) {
                        setTime(time, direction);
                    }
                });
                mSliders.add(slider);
            }
        }
        setTime(mTime.getTimeInMillis(), 1);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mListener = listener;
    }

    public void setTime(Calendar time) {
        setTime(time.getTimeInMillis(), 1);
    }

    /** A copy of the time shown. */
    public Calendar getTime() {
        return (Calendar) mTime.clone();
    }

    public void setMinTime(Calendar min) {
        mMinTime = min.getTimeInMillis();
        setTime(mTime.getTimeInMillis(), 1);
    }

    public void setMaxTime(Calendar max) {
        mMaxTime = max.getTimeInMillis();
        setTime(mTime.getTimeInMillis(), -1);
    }

    /** Minutes that one step of the minute slider moves (1 when not above 1). */
    public void setMinuteInterval(int minutes) {
        mMinuteInterval = Math.max(minutes, 1);
        for (ScrollLayout slider : mSliders) {
            slider.setMinuteInterval(mMinuteInterval);
        }
        setTime(mTime.getTimeInMillis(), 1);
    }

    /** Weekdays that cannot be chosen: 0 = Sunday ... 6 = Saturday. */
    public void setWeekDayBlackList(List<Integer> weekDayBlackList) {
        mWeekDayBlackList = weekDayBlackList;
        setTime(mTime.getTimeInMillis(), 1);
    }

    /**
     * Shows the time, held within the limits; a blacklisted day moves on in the given direction (or
     * back, where the limit is reached) to the nearest allowed one.
     */
    private void setTime(long time, int direction) {
        time = clamp(time);
        if (isBlacklisted(time)) {
            long other = nextAllowedDay(time, -direction);
            time = nextAllowedDay(time, direction);
            if (isBlacklisted(time)) {
                time = other;
            }
        }
        mTime.setTimeInMillis(time);
        for (ScrollLayout slider : mSliders) {
            slider.setTime(time, mMinTime, mMaxTime, mWeekDayBlackList);
        }
        if (mListener != null) {
            mListener.onTimeChange(getTime());
        }
    }

    private long clamp(long time) {
        return Math.max(mMinTime, Math.min(mMaxTime, time));
    }

    private boolean isBlacklisted(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return mWeekDayBlackList.contains(c.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /** The first day from this one in the direction that is allowed, within a week and the limits. */
    private long nextAllowedDay(long time, int direction) {
        for (int i = 1; i <= 7 && isBlacklisted(time); i++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            c.add(Calendar.DATE, direction);
            if (clamp(c.getTimeInMillis()) != c.getTimeInMillis()) {
                break;
            }
            time = c.getTimeInMillis();
        }
        return time;
    }
}
