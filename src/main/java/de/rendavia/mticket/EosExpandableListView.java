/*
 * Adds nothing to ExpandableListView; each constructor hands its arguments to the matching
 * superclass one, so the view can be built in code or inflated from layout XML.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The expandable list of the library's payment and information screens.
 */
public class EosExpandableListView extends ExpandableListView {

    public EosExpandableListView(Context context) {
        super(context);
    }

    public EosExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EosExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
