/*
 * Stacks a header above a list made by the subclass and runs a three-state machine (pull, release,
 * refreshing) from touch events. onInterceptTouchEvent records the start Y of a down only when the
 * list shows its top, and then takes over downward moves. onTouchEvent turns the travelled
 * distance into pull or release state. On lifting in release state it enters refreshing and calls
 * the listener. mStartY is shared by both handlers and setState, and holds -1 whenever no pull is
 * tracked. While refreshing, touches are not tracked, and the scroll-disable flag decides whether
 * the list still gets them.
 */
package de.rendavia.mticket.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rentero.mobile.android.mvv.R;

/**
 * A list under a header that appears when the list, scrolled to its top, is pulled down: released
 * far enough, it asks its {@link OnRefreshListener} to refresh and shows that it is refreshing
 * until {@link #onRefreshComplete(String)}.
 *
 * @param <T> the list inside
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * mState holds one of these, and setState keeps the header's arrow, progress view and text in
     * step with it.
     */
    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    /** How far (in header heights) the list must be pulled before a release refreshes. */
    private static final float FRICTION = 2f;

    private final T mAdapterView;
    private final View mHeader;
    private final TextView mHeaderText;
    private final TextView mUpdatedAt;
    private final ImageView mArrow;
    private final View mProgress;

    private OnRefreshListener mOnRefreshListener;
    private boolean mDisableScrollingWhileRefreshing;
    private int mState = STATE_PULL;
    /**
     * Y of the down that began a possible pull, or -1 when none is tracked. setState also reads it
     * to decide whether the header shows.
     */
    private float mStartY = -1;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflated with this as parent only to get layout params, then added first so the header
        // sits above the list in the vertical layout.
        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeader.findViewById(R.id.rentero_pull_to_refresh_text);
        mUpdatedAt = (TextView) mHeader.findViewById(R.id.rentero_pull_to_refresh_updated_at);
        mArrow = (ImageView) mHeader.findViewById(R.id.rentero_pull_to_refresh_image);
        mProgress = mHeader.findViewById(R.id.rentero_pull_to_refresh_progress);
        addView(mHeader);
        // Runs the subclass method before the subclass constructor body, so createAdapterView must
        // not rely on subclass fields.
        mAdapterView = createAdapterView(context);
        addView(mAdapterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // With mStartY still -1, the pull state hides the header until a pull begins.
        setState(STATE_PULL);
    }

    /** Makes the list inside. */
    protected abstract T createAdapterView(Context context);

    public T getAdapterView() {
        return mAdapterView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** Whether the list stays still while it refreshes. */
    public void setDisableScrollingWhileRefreshing(boolean disable) {
        mDisableScrollingWhileRefreshing = disable;
    }

    public void setLastUpdated(String lastUpdated) {
        mUpdatedAt.setText(lastUpdated);
        // A null or empty text hides the line rather than leaving a blank row.
        mUpdatedAt.setVisibility(lastUpdated == null || lastUpdated.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Shows the refreshing state for a refresh that was started elsewhere; asks the listener nothing. */
    public void triggerOnRefreshManually() {
        // Does not call the refresh listener; onRefreshComplete ends this state as after a pulled
        // refresh.
        setState(STATE_REFRESHING);
    }

    public void onRefreshComplete(String lastUpdated) {
        setLastUpdated(lastUpdated);
        // When no pull is tracked, returning to pull state also hides the header.
        setState(STATE_PULL);
    }

    public boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    private void setState(int state) {
        mState = state;
        // The header hides only in pull state with no tracked pull. While a finger is down on a
        // top-scrolled list it shows the pull prompt.
        mHeader.setVisibility(state == STATE_PULL && mStartY < 0 ? View.GONE : View.VISIBLE);
        mArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
        // Up arrow in release state, down arrow otherwise. The arrow gives way to the progress
        // view while refreshing.
        mArrow.setImageResource(state == STATE_RELEASE ? R.drawable.png_pulltorefresh_up_arrow : R.drawable.png_pulltorefresh_down_arrow);
        mProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        mHeaderText.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label
                : state == STATE_RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
    }

    /** The list shows its first item at the top. */
    private boolean isReadyForPull() {
        // An empty list always allows a pull. Otherwise the first item must be visible, a first
        // child must exist, and its top must not lie above the list's top padding, so a partly
        // scrolled first row blocks the pull.
        return mAdapterView.getCount() == 0 || (mAdapterView.getFirstVisiblePosition() == 0
                && mAdapterView.getChildAt(0) != null && mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, true takes every event from the list so it cannot scroll, and false
        // leaves the list its events. No pull is tracked in this state.
        if (mState == STATE_REFRESHING) {
            return mDisableScrollingWhileRefreshing;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // -1 marks a down on a list that is not at its top, so later moves of that gesture
                // are never intercepted.
                mStartY = isReadyForPull() ? event.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only downward moves of a tracked pull are intercepted, and upward moves still
                // scroll the list. Once this returns true, the rest of the gesture goes to
                // onTouchEvent.
                return mStartY >= 0 && event.getY() > mStartY;
            default:
                // An up or cancel before any intercept ends tracking.
                mStartY = -1;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mState == STATE_REFRESHING) {
            return mDisableScrollingWhileRefreshing;
        }
        // Declines events of gestures that did not start with the list at its top.
        if (mStartY < 0) {
            return false;
        }
        // FRICTION 2 halves the finger's travel. With a 60 px header, the finger must move more
        // than 120 px down to reach release state.
        float pulled = (event.getY() - mStartY) / FRICTION;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Math.max keeps the threshold at least 1 px while the header still has height 0,
                // so no movement at all is not already release. Moving back up returns to pull
                // state.
                setState(pulled > Math.max(mHeader.getHeight(), 1) ? STATE_RELEASE : STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
                mStartY = -1;
                // Only a lift in release state refreshes. The state is set before the listener
                // runs, so isRefreshing is already true inside onRefresh.
                if (mState == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else {
                    setState(STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never refreshes, even from release state.
                mStartY = -1;
                setState(STATE_PULL);
                return true;
            default:
                return true;
        }
    }
}
