/*
 * Supplies a plain ListView as the list of the pull-to-refresh layout, which handles pulling and
 * the refresh states.
 */
package de.rendavia.mticket.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A {@link ListView} that is refreshed by pulling it down.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createAdapterView(Context context) {
        ListView list = new ListView(context);
        // The platform list id lets callers find the list with findViewById(android.R.id.list).
        list.setId(android.R.id.list);
        return list;
    }
}
