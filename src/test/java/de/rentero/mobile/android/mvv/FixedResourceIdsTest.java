/*
 * Checks that three ids from this package's R resolve, in the app's resource table, to resource
 * names of the expected type and entry.
 */
package de.rentero.mobile.android.mvv;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ticket library's given R keeps its numeric ids: they must name the same resources in the table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedResourceIdsTest {

    /**
     * getResourceName returns package:type/entry, so a wrong numeric id gives a different name or
     * throws for an id that is not in the table.
     */
    @Test
    public void givenIdsResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.ixvatro.VVSCyclePlanner:layout/rentero_ticket_pager",
                context.getResources().getResourceName(R.layout.rentero_ticket_pager));
        assertEquals("com.ixvatro.VVSCyclePlanner:string/validity_hint",
                context.getResources().getResourceName(R.string.validity_hint));
        assertEquals("com.ixvatro.VVSCyclePlanner:style/ThemeMVV",
                context.getResources().getResourceName(R.style.ThemeMVV));
    }
}
