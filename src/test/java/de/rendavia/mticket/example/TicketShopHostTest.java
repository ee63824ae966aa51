package de.rendavia.mticket.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.rendavia.mticket.LibraryHost;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.ticketkauf.ShopTesting;
import de.rentero.mobile.android.mvv.R;
import host.TabHosting;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

/**
 * The example host runs against the stand-in shop: products synced, the product list opened, a
 * ticket bought elsewhere synced and shown with its header and page.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class TicketShopHostTest {

    @After
    public void tearDown() {
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    @Test
    public void hostSyncsOpensTheProductListAndShowsATicket() throws Exception {
        ShopTesting.setUp(true);
        LibraryHost host = new LibraryHost();
        LibraryHost.buyElsewhere();
        TicketShopHost app = Robolectric.buildActivity(TicketShopHost.class).setup().get();
        host.until(() -> app.isReadyToSell() && !RenteroLibrary.getTickets(app).isEmpty());

        app.buy();
        RenteroActivity library = (RenteroActivity) host.startNext();
        assertTrue(LibraryHost.screen(library) instanceof ProductListFragment);

        host.until(() -> RenteroLibrary.getTickets(app).get(0).hasTemplate());
        app.showFirstTicket();
        RenteroTicketActivity ticket = (RenteroTicketActivity) host.startNext();
        View header = ticket.findViewById(R.id.rentero_ticket_header);
        assertEquals("Einzelfahrt", LibraryHost.views(header, TextView.class).get(0).getText().toString());
        assertTrue(LibraryHost.views(ticket.findViewById(R.id.rentero_ticket_pager), android.webkit.WebView.class).size() > 0);
    }

    @Test
    public void hostSignsTheUserInAndOutThroughTheLibrary() throws Exception {
        ShopTesting.setUp(false);
        LibraryHost host = new LibraryHost();
        LibraryHost.buyElsewhere();
        ActivityController<TicketShopHost> controller = Robolectric.buildActivity(TicketShopHost.class).setup();
        TicketShopHost app = controller.get();
        assertFalse(RenteroLibrary.isUserLoggedIn(app));

        RenteroLibrary.showLoginScreen(app);
        RenteroActivity library = (RenteroActivity) host.startNext();
        ((EditText) library.findViewById(R.id.rentero_login_user)).setText(ShopStandIn.TEST_USER);
        ((EditText) library.findViewById(R.id.rentero_login_pass)).setText(ShopStandIn.TEST_PASSWORD);
        library.findViewById(R.id.rentero_login_btn_login).performClick();
        // told of the login, the host syncs the customer's tickets
        host.until(RenteroLibrary::hasSyncedTickets);
        assertEquals(1, RenteroLibrary.getTickets(app).size());
        assertEquals(ShopStandIn.TEST_USER, RenteroLibrary.getCurrentUser(app));

        RenteroLibrary.showInfoScreen(library);
        host.settle();
        assertTrue(LibraryHost.screen(library) instanceof InfoGroupInfoFragment);

        RenteroLibrary.logoutCurrentUser(app);
        assertFalse(RenteroLibrary.isUserLoggedIn(app));
        assertTrue(RenteroLibrary.getTickets(app).isEmpty());
        controller.destroy();
        assertFalse(RenteroLibrary.hasLibraryEventListener());
    }
}
