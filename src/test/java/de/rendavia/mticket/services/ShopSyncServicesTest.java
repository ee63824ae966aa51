/*
 * Starts each sync service the way the library does, runs the queued service by hand on the test
 * thread, and reads the results from the database through the peer classes. runStartedService and
 * receiver share the lastResult field. The receiver records the codes that the service sends;
 * runStartedService resets the field before the run and returns what was recorded once the main
 * looper is idle. buyElsewhere places a paid order through the request classes, so the ticket sync
 * has a purchase to fetch.
 */
package de.rendavia.mticket.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.peer.product.CategoryProductRelationPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketTemplatePeer;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.ticketkauf.ShopTesting;
import de.rendavia.ticketkauf.helper.Base64;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest;
import de.rendavia.ticketkauf.requestclient.ProductPriceRequest;
import de.rendavia.ticketkauf.requestclient.ProductPurchaseRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

/**
 * The library's sync services fill its database from the stand-in shop: the manifest with its
 * products, the customer's tickets and their templates.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class ShopSyncServicesTest {

    private Context app;
    /**
     * The result code last kept by receiver(); Integer.MIN_VALUE means that no code has arrived
     * since runStartedService reset it.
     */
    private int lastResult;

    @Before
    public void setUp() throws Exception {
        // The context returned here is passed to every service start and every peer.
        app = ShopTesting.setUp(true);
    }

    @After
    public void tearDown() {
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    /** Runs the service that the library started, as the system would, and returns its result code. */
    private int runStartedService(Class<? extends BaseHttpService> type) {
        // start(...) only queues the intent with Robolectric and does not run it; the class
        // assertion fails if some other service was started first.
        Intent intent = Shadows.shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create() runs the service's onCreate, and onHandleIntent is then called directly on the
        // test thread.
        BaseHttpService service = Robolectric.buildService(type, intent).create().get();
        lastResult = Integer.MIN_VALUE;
        service.onHandleIntent(intent);
        // The receiver was built on a main-looper Handler, so codes sent during onHandleIntent
        // wait on that looper until idle() delivers them; without this call lastResult would still
        // be Integer.MIN_VALUE.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return lastResult;
    }

    private ServiceResultReceiver receiver() {
        return new ServiceResultReceiver(new Handler(Looper.getMainLooper()), new ServiceResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // The first code is always kept, and after it any PROGRESS codes are skipped; for
                // example PROGRESS, PROGRESS, OK ends as OK, OK then PROGRESS stays OK, and a run
                // that sends only PROGRESS returns PROGRESS.
                if (lastResult == Integer.MIN_VALUE || resultCode != BaseHttpService.ServiceResult.PROGRESS.key) {
                    lastResult = resultCode;
                }
            }
        });
    }

    @Test
    public void manifestSyncStoresProductsCategoriesAndSemesters() {
        // Two runs: the second must leave the stored data as the first did, which the semester
        // count at the end checks.
        for (int run = 0; run < 2; run++) {
            ManifestSyncService.start(app, receiver(), false);
            assertEquals(BaseHttpService.ServiceResult.OK.key, runStartedService(ManifestSyncService.class));
        }
        DatabaseProvider db = DatabaseProvider.getInstance(app);
        // getSortedRelations maps each category to its products in order; the first category and
        // its first product are checked by name and id.
        LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> groups = new CategoryProductRelationPeer(app, db).getSortedRelations();
        assertEquals(2, groups.size());
        BaseCategory first = groups.keySet().iterator().next();
        assertEquals("Einzelfahrkarten", first.getCategoryName());
        assertEquals(10, groups.get(first).get(0).getProductId());

        // Product 10 must be found both by name lookup and by id.
        assertEquals(10, new ProductPeer(app, db).getProductByName("EINZEL", true).get(0).getProductId());
        BaseProduct single = ProductPeer.getProductById(app, 10);
        // JSON numbers of a field's content reach the form as the Integers it casts them to.
        assertEquals(Integer.valueOf(5), single.getLayoutBlocks().get(0).getFieldByName("quantity").getContent().get("max"));
        // The second sync brings nothing new and stores no second copy of the semesters.
        assertEquals(2, new SemesterPeer(app, db, 0).getAllSemester().size());
    }

    /** A paid purchase made elsewhere (not parsed here), as the customer's other device would. */
    private void buyElsewhere() throws Exception {
        // The user and password are joined by a colon, the form that the request classes take as
        // auth.
        String auth = ShopStandIn.TEST_USER + ":" + ShopStandIn.TEST_PASSWORD;
        // Set to ShopTesting.PAID for this purchase only; tearDown switches it back.
        ShopStandIn.setPaymentService(ShopTesting.PAID);
        // a direct debit: a card payment needs the customer in a browser
        HashMap<String, String> account = new HashMap<String, String>();
        account.put("account_holder", "Erika Mustermann");
        account.put("iban", "DE02120300000000202051");
        PaymentMethodAddRequest add = new PaymentMethodAddRequest(new PaymentMethodAddRequestBody("sepa", account), auth);
        add.execute();
        // The id of the added method becomes the purchase's payment id below.
        Payment method = add.parseResponse().getPaymentMethod();
        ProductPriceRequestBody body = ProductPriceRequestBody.getInstance();
        body.setProductId("10");
        Calendar start = Calendar.getInstance();
        // The ticket's validity starts one hour from now.
        start.add(Calendar.HOUR_OF_DAY, 1);
        body.setValidationDate(start);
        body.setZones(Arrays.asList("1"));
        body.setQuantity("1");
        ProductPriceRequest price = new ProductPriceRequest(body);
        price.execute();
        ProductPurchaseRequestBody purchase = ProductPurchaseRequestBody.getInstance();
        purchase.setPaymentId(method.getId());
        // The purchase refers to the priced offer only through the transaction key that the price
        // request returned.
        purchase.setTransactionKey(price.parseResponse().getTransactionKey());
        ProductPurchaseRequest buy = new ProductPurchaseRequest(auth, purchase, app);
        buy.execute();
        assertEquals(200, buy.getStatusCode());
    }

    @Test
    public void ticketSyncBringsNewTicketsAndDownloadAddsTheirTemplates() throws Exception {
        buyElsewhere();
        // setUp(true) left a user logged in, so this queues the service that runStartedService
        // then expects.
        TicketSyncService.startIfUserIsLoggedIn(app, receiver());
        assertEquals(BaseHttpService.ServiceResult.OK.key, runStartedService(TicketSyncService.class));
        DatabaseProvider db = DatabaseProvider.getInstance(app);
        List<BaseTicket> tickets = new TicketPeer(app, db).getAllTickets();
        assertEquals(1, tickets.size());
        String id = tickets.get(0).getPurchaseId();
        assertNull("the list sync brings no template", TicketTemplatePeer.getTemplate(app, id));

        TicketDownloadService.startIfUserIsLoggedIn(app, receiver());
        // The result code is not checked here; the template is looked for in the database instead.
        runStartedService(TicketDownloadService.class);
        BaseTicketTemplate template = null;
        // Polls up to 200 times, 25 ms apart, so about five seconds, because the template is
        // stored only some time after onHandleIntent returns.
        for (int i = 0; i < 200 && template == null; i++) {
            Thread.sleep(25);
            template = TicketTemplatePeer.getTemplate(app, id);
        }
        assertNotNull(template);
        // The ticket's hasTemplate flag is set once its template is stored.
        assertTrue(new TicketPeer(app, db).getTicketById(id).hasTemplate());
        assertTrue(template.getPages().get(0).contains("{css}"));
        // Images are stored as Base64, and the logo must decode to at least one byte.
        assertTrue(Base64.decode(template.getImages().get("logo")).length > 0);
    }
}
