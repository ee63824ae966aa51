/*
 * Draws the hands from a time worked out as the last given time plus the uptime that has passed
 * since. setTime records both values and the time zone. While the view is attached, a self-posting
 * runnable invalidates it once a second, and each onDraw recomputes the time and draws the hands
 * as lines from the centre.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * An analog clock with hour, minute and second hands that runs on from the time it was given (the
 * device's clock is not asked, so a server-corrected time stays corrected).
 */
public class BaseClock extends View {

    private static final long TICK_MS = 1000;

    private final Paint mHand = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The given time, and the uptime at which it was given. */
    private long mTime = System.currentTimeMillis();
    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the shown
     * time advances steadily.
     */
    private long mGivenAt = SystemClock.elapsedRealtime();
    private final Calendar mNow = Calendar.getInstance();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Reposting itself keeps the tick going until onDetachedFromWindow removes it.
            postDelayed(this, TICK_MS);
        }
    };

    public BaseClock(Context context) {
        this(context, null);
    }

    public BaseClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHand.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setTime(Calendar time) {
        mTime = time.getTimeInMillis();
        mGivenAt = SystemClock.elapsedRealtime();
        // The zone of the given calendar decides which hour and minute mNow reports.
        mNow.setTimeZone(time.getTimeZone());
        invalidate();
    }

    /** The time the clock shows now. */
    private Calendar getTime() {
        // For example, a time given 90 s of uptime ago is shown 90 s later.
        mNow.setTimeInMillis(mTime + SystemClock.elapsedRealtime() - mGivenAt);
        return (Calendar) mNow.clone();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Calendar now = getTime();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the hands fit a view that is not square.
        float r = Math.min(cx, cy);
        int seconds = now.get(Calendar.SECOND);
        float minutes = now.get(Calendar.MINUTE) + seconds / 60f;
        // HOUR runs 0-11, and the fractional parts move the hands between marks: at 3:30:00 the
        // hour hand is 3.5/12 of a turn round.
        float hours = now.get(Calendar.HOUR) + minutes / 60f;
        mHand.setColor(Color.BLACK);
        drawHand(canvas, cx, cy, r * 0.5f, hours / 12f, r * 0.1f);
        drawHand(canvas, cx, cy, r * 0.75f, minutes / 60f, r * 0.07f);
        mHand.setColor(Color.RED);
        drawHand(canvas, cx, cy, r * 0.85f, seconds / 60f, r * 0.03f);
    }

    private void drawHand(Canvas canvas, float cx, float cy, float length, float turn, float width) {
        double angle = 2 * Math.PI * turn;
        mHand.setStrokeWidth(width);
        // Angle zero points up, with x growing with sine and screen y shrinking with cosine, so
        // the hands turn clockwise.
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * length), cy - (float) (Math.cos(angle) * length), mHand);
    }
}
