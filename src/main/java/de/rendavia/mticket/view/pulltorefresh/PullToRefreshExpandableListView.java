/*
 * Supplies an ExpandableListView as the list of the pull-to-refresh layout; the base class handles
 * the header, touch tracking and refresh states.
 */
package de.rendavia.mticket.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * An {@link ExpandableListView} that is refreshed by pulling it down.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createAdapterView(Context context) {
        ExpandableListView list = new ExpandableListView(context);
        // With the platform list id, code can look the list up with
        // findViewById(android.R.id.list).
        list.setId(android.R.id.list);
        return list;
    }
}
