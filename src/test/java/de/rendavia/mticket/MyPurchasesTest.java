/*
 * Checks that tickets bought through the shop's API, outside the app, reach the purchases list.
 * The host is created before the first purchase, so the library starts with nothing synced. The
 * sync at start must then put one ticket in the current tab and none in the future or expired
 * tabs. A second purchase shows up only after a pull-down gesture starts another sync.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.rendavia.mticket.view.pulltorefresh.PullToRefreshListView;
import de.rendavia.ticketkauf.ShopTesting;
import de.rentero.mobile.android.mvv.R;
import host.AppHost;
import host.TabHosting;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

/**
 * My purchases: the customer's tickets in the tabs current, future and expired, brought by the sync
 * at the start and by pulling the list down.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class MyPurchasesTest {

    @After
    public void tearDown() {
        // buyElsewhere sets the payment service to PAID on the class, so it is set back to unpaid
        // here to keep later tests from inheriting it.
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    /** Scrolls the list to its top, as the user does first, and pulls it down. */
    private static void pullDown(Activity activity, PullToRefreshListView list) {
        // Selecting row 0 and drawing lays the list out at its top, which the pull needs before it
        // reacts to a drag.
        list.getAdapterView().setSelection(0);
        AppHost.draw(activity);
        // The gesture goes down at y 10, moves to y 800 and lifts there: a 790 px drag within 20
        // ms, with the down offered through interception as a parent would.
        list.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    @Test
    public void ticketsAreSyncedIntoTheirTabsAndByPullingDown() throws Exception {
        ShopTesting.setUp(true);
        LibraryHost host = new LibraryHost();
        LibraryHost.buyElsewhere();
        RenteroActivity activity = host.start(RenteroActivity.class, new Intent(RuntimeEnvironment.getApplication(), RenteroActivity.class));
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        PullToRefreshListView pull = LibraryHost.views(tabs, PullToRefreshListView.class).get(0);
        ListView rows = pull.getAdapterView();
        assertEquals(activity.getString(R.string.tab_name_current), tabs.getCurrentTabTag());
        // The start sync posts its result later, so the row count is polled rather than asserted
        // at once.
        host.until(() -> LibraryHost.ticketRows(rows).size() == 1);

        tabs.setCurrentTabByTag(activity.getString(R.string.tab_name_future));
        assertEquals(0, LibraryHost.ticketRows(rows).size());
        tabs.setCurrentTabByTag(activity.getString(R.string.tab_name_expired));
        assertEquals(0, LibraryHost.ticketRows(rows).size());
        tabs.setCurrentTabByTag(activity.getString(R.string.tab_name_current));

        // The list still shows one ticket until the pull's sync brings this purchase, making the
        // count 2.
        LibraryHost.buyElsewhere();
        pullDown(activity, pull);
        host.until(() -> LibraryHost.ticketRows(rows).size() == 2);
    }
}
