/*
 * Drives TicketShopHost under Robolectric against ShopStandIn and checks what the library does for
 * it from end to end. The first test waits for synced products and a ticket, then opens the
 * product list and the ticket screen, and watches the ticket screen's Timer thread appear and end.
 * The second draws each ticket header's AnimationView at two frame times. The third logs in
 * through the library's login form, sees the ticket sync that the host starts on login, and logs
 * out. Every test first calls ShopTesting.setUp and creates a LibraryHost, which the later
 * startNext and until steps go through.
 */
package de.rendavia.mticket.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.rendavia.mticket.LibraryHost;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.view.ticket.AnimationView;
import de.rendavia.mticket.view.ticket.CircularAnimationView;
import de.rendavia.mticket.view.ticket.LinearAnimationView;
import de.rendavia.ticketkauf.ShopTesting;
import de.rentero.mobile.android.mvv.R;
import host.AppHost;
import host.TabHosting;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The example host runs against the stand-in shop: products synced, the product list opened, a
 * ticket bought elsewhere synced and shown with its header and page.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class TicketShopHostTest {

    @After
    public void tearDown() {
        // Puts ShopStandIn back on an unpaid payment service after every test, so whatever service
        // one test's purchase left set does not carry into the next test.
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    @Test
    public void hostSyncsOpensTheProductListAndShowsATicket() throws Exception {
        // The flag is true here and false in the sign-in test, which then finds no user logged in;
        // here the tickets have to sync as soon as the host starts.
        ShopTesting.setUp(true);
        LibraryHost host = new LibraryHost();
        // The purchase is made before the activity is built, so the syncs that onCreate starts can
        // already find it.
        LibraryHost.buyElsewhere();
        // setup() runs onCreate, which registers the activity as the library's listener and starts
        // both syncs; isReadyToSell turns true only through onProductUpdateFinished, or through a
        // failed update after an earlier successful sync.
        TicketShopHost app = Robolectric.buildActivity(TicketShopHost.class).setup().get();
        host.until(() -> app.isReadyToSell() && !RenteroLibrary.getTickets(app).isEmpty());

        app.buy();
        // The library activity started by buy() is taken from host.startNext and cast, since
        // showProductListScreen opens a RenteroActivity.
        RenteroActivity library = (RenteroActivity) host.startNext();
        assertTrue(LibraryHost.screen(library) instanceof ProductListFragment);

        // A list sync stores tickets without their template, as ShopSyncServicesTest shows, so the
        // test waits for the template before it opens the ticket.
        host.until(() -> RenteroLibrary.getTickets(app).get(0).hasTemplate());
        // With one purchase, index 0 in showFirstTicket is the only ticket there is.
        app.showFirstTicket();
        RenteroTicketActivity ticket = (RenteroTicketActivity) host.startNext();
        View header = ticket.findViewById(R.id.rentero_ticket_header);
        assertEquals("Einzelfahrt", LibraryHost.views(header, TextView.class).get(0).getText().toString());
        assertTrue(LibraryHost.views(ticket.findViewById(R.id.rentero_ticket_pager), android.webkit.WebView.class).size() > 0);

        // the ticket screen's refresh timer runs while it is shown and ends when it is closed
        Set<Thread> before = timerThreads();
        // A fresh ticket activity is built from the same intent after the snapshot, so its timer
        // is the only new thread counted; the timer of the screen opened above is already in the
        // snapshot.
        ActivityController<RenteroTicketActivity> shown = Robolectric.buildActivity(RenteroTicketActivity.class, ticket.getIntent()).setup();
        assertEquals(before.size() + 1, timerThreads().size());
        shown.pause().stop().destroy();
        // The Timer thread can still be alive when destroy returns, so the test waits for the set
        // to equal the snapshot again instead of asserting at once.
        host.until(() -> timerThreads().equals(before));
    }

    // java.util.Timer names its threads "Timer-" plus a counter, so the prefix picks out every
    // Timer thread in the JVM, not just those of the ticket screen; comparing two snapshots
    // therefore holds only while no other Timer starts or ends in between.
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** Each ticket's header draws its moving picture: linear on a single trip, circular on a day ticket. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ticketHeadersMoveTheirPicture() throws Exception {
        ShopTesting.setUp(true);
        LibraryHost host = new LibraryHost();
        // Products 10 and 11 give the two tickets whose header kinds the set below must collect.
        LibraryHost.buyElsewhere("10");
        LibraryHost.buyElsewhere("11");
        TicketShopHost app = Robolectric.buildActivity(TicketShopHost.class).setup().get();
        // Both tickets must be synced and both must have their template before any header is
        // built.
        host.until(() -> RenteroLibrary.getTickets(app).size() == 2
                && RenteroLibrary.getTickets(app).stream().allMatch(BaseTicket::hasTemplate));
        Set<Class<?>> kinds = new HashSet<Class<?>>();
        for (BaseTicket shown : RenteroLibrary.getTickets(app)) {
            RenteroLibrary.showTicket(app, shown.getPurchaseId());
            RenteroTicketActivity ticket = (RenteroTicketActivity) host.startNext();
            // Only the first AnimationView under the header is checked.
            AnimationView moving = LibraryHost.views(ticket.findViewById(R.id.rentero_ticket_header), AnimationView.class).get(0);
            kinds.add(moving.getClass());
            // laid out, the view starts its animation 200 ms later
            AppHost.draw(ticket);
            // Idling the main looper for 300 ms covers the 200 ms start delay with time to spare.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // frames as the screen draws them: the first one starts the animation
            long now = SystemClock.uptimeMillis();
            // The result of this call is dropped, because it only starts the animation at time
            // now.
            frame(moving, now);
            // Bitmap.sameAs compares size, config and pixels, so the two frames, drawn 500 ms and
            // 1000 ms after the start, differ only if the picture moved.
            assertFalse(frame(moving, now + 500).sameAs(frame(moving, now + 1000)));
        }
        // The kinds are kept in a set, so two tickets with the same header class would leave one
        // entry and fail this check.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(LinearAnimationView.class, CircularAnimationView.class)), kinds);
    }

    /** The view's picture as the screen's frame at that time draws it (the view draws its animated child). */
    private static Bitmap frame(AnimationView view, long time) {
        // The bitmap takes the view's laid-out size; before AppHost.draw these could be zero, and
        // Bitmap.createBitmap rejects a width or height of zero.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // drawChild is protected in ViewGroup and is called by reflection; the time argument lets
        // the child's animation be drawn for that frame time rather than for the current clock.
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, view, "drawChild", ClassParameter.from(Canvas.class, new Canvas(frame)),
                ClassParameter.from(View.class, view.getImageView()), ClassParameter.from(long.class, time));
        return frame;
    }

    @Test
    public void hostSignsTheUserInAndOutThroughTheLibrary() throws Exception {
        // Started with false, the library has no user logged in, as the next assertion checks.
        ShopTesting.setUp(false);
        LibraryHost host = new LibraryHost();
        LibraryHost.buyElsewhere();
        // The controller is kept so the test can destroy the activity at the end and check that it
        // unregisters.
        ActivityController<TicketShopHost> controller = Robolectric.buildActivity(TicketShopHost.class).setup();
        TicketShopHost app = controller.get();
        assertFalse(RenteroLibrary.isUserLoggedIn(app));

        RenteroLibrary.showLoginScreen(app);
        RenteroActivity library = (RenteroActivity) host.startNext();
        ((EditText) library.findViewById(R.id.rentero_login_user)).setText(ShopStandIn.TEST_USER);
        ((EditText) library.findViewById(R.id.rentero_login_pass)).setText(ShopStandIn.TEST_PASSWORD);
        // Once the login succeeds, TicketShopHost.onUserLoggedIn starts a ticket sync, and the
        // test waits for that sync.
        library.findViewById(R.id.rentero_login_btn_login).performClick();
        // told of the login, the host syncs the customer's tickets
        host.until(RenteroLibrary::hasSyncedTickets);
        // The one ticket is the purchase made by buyElsewhere before the host started.
        assertEquals(1, RenteroLibrary.getTickets(app).size());
        assertEquals(ShopStandIn.TEST_USER, RenteroLibrary.getCurrentUser(app));

        // showInfoScreen is given the library activity, not the host; settle lets the screen
        // change finish before the shown fragment is read.
        RenteroLibrary.showInfoScreen(library);
        host.settle();
        assertTrue(LibraryHost.screen(library) instanceof InfoGroupInfoFragment);

        RenteroLibrary.logoutCurrentUser(app);
        assertFalse(RenteroLibrary.isUserLoggedIn(app));
        // Logging out also drops the stored tickets, so the list is empty straight away.
        assertTrue(RenteroLibrary.getTickets(app).isEmpty());
        controller.destroy();
        // onDestroy called removeLibraryEventListener, and no listener is left afterwards, so
        // nothing else in this test registered one.
        assertFalse(RenteroLibrary.hasLibraryEventListener());
    }
}
