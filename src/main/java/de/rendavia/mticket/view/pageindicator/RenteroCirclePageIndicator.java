/*
 * Draws one circle per page of the attached ViewPager's adapter in a horizontally centred row, and
 * fills the circle of the last selected page. setViewPager registers this view as the pager's
 * page-change listener, takes the current item and redraws. After that, onPageSelected updates the
 * page and redraws, while the two scroll callbacks do nothing. Without a pager or adapter, or with
 * zero pages, onDraw draws nothing.
 */
package de.rendavia.mticket.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a {@link ViewPager}; the current page's circle is filled.
 */
public class RenteroCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mCurrentPage;

    public RenteroCirclePageIndicator(Context context) {
        this(context, null);
    }

    public RenteroCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStroke.setStyle(Paint.Style.STROKE);
        // The stroke is one density-independent pixel wide. onDraw subtracts this width from the
        // radius so the outline is not clipped at the view's edges.
        mStroke.setStrokeWidth(density);
        mStroke.setColor(Color.GRAY);
        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(Color.BLACK);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // setOnPageChangeListener holds a single listener, so this replaces any listener already
        // set on the pager.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setFillColor(int color) {
        mFill.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 12 dp of circle area plus vertical padding; at density 2 with 4 px padding top
        // and bottom that is 24 + 8 = 32 px.
        int height = (int) (12 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // With an inner height of 24 px and a 2 px stroke, the radius is 12 - 2 = 10 px and the
        // centres lie 3 radii (30 px) apart, leaving 10 px gaps.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mStroke.getStrokeWidth();
        float step = radius * 3;
        // Centres the span of the centres, step times (count - 1). For example, width 200, 3 pages
        // and step 30 give a first x of (200 - 60) / 2 = 70.
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            if (i == mCurrentPage) {
                // The fill is drawn before the outline so the grey stroke stays visible on top of
                // it.
                canvas.drawCircle(x, y, radius, mFill);
            }
            canvas.drawCircle(x, y, radius, mStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
