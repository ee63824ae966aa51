/*
 * Sends the library service's shop requests through its Messenger and checks the reply codes and
 * response objects that come back to a registered client. Each test starts with the test user
 * signed in and a fresh database, and ends by destroying the service. request() carries the
 * credentials in the message data under the key the service expects. It then idles the main looper
 * until a reply arrives. Request bodies come from shared instances that must be freed before each
 * new price, validation or purchase request.
 */
package de.rendavia.ticketkauf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.ticketkauf.ShopTesting;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

/**
 * The shop calls of the library's service, as its screens send them: price, validation, purchase
 * and payment methods, against the stand-in shop.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class RenteroMobileServiceTest {

    /**
     * Credentials in user:password form, sent in every request's data bundle.
     */
    private static final String AUTH = ShopStandIn.TEST_USER + ":" + ShopStandIn.TEST_PASSWORD;

    private ServiceController<RenteroMobileService> controller;
    private Messenger service;
    /**
     * Filled by the client handler registered in setUp; each test reads only what arrived after
     * its own clear().
     */
    private final List<Message> replies = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        // true signs the test user in, so authenticated requests are accepted.
        ShopTesting.setUp(true);
        controller = Robolectric.buildService(RenteroMobileService.class).create();
        // The local binder hands out the Messenger the requests go to; onBind is called directly,
        // so no Intent is needed.
        RenteroMobileService.LocalBinder binder = (RenteroMobileService.LocalBinder) controller.get().onBind(null);
        service = binder.getMessenger();
        controller.get().registerClient(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A Message is recycled by its Looper once handleMessage returns, so it is copied
                // before being kept for later assertions.
                Message copy = new Message();
                copy.copyFrom(msg);
                replies.add(copy);
            }
        }));
    }

    @After
    public void tearDown() {
        // Puts back the payment service that declines payments, so a test that set PAID cannot
        // affect the next one.
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
        controller.destroy();
    }

    /** Sends a request as the connection helper does and waits for the service's reply. */
    private Message request(int what, Object obj, String authKey) throws InterruptedException {
        // Cleared first so that replies.get(0) is the answer to this request and not a leftover.
        replies.clear();
        Message msg = Message.obtain(null, what, obj);
        Bundle data = new Bundle();
        // The key differs by request: "Authentication" for most, "ConfirmationAuthentication" for
        // the purchase.
        data.putString(authKey, AUTH);
        msg.setData(data);
        try {
            service.send(msg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling the main looper delivers replies posted to the client handler; at most 400 rounds
        // of 25 ms, about ten seconds, before the test gives up.
        for (int i = 0; i < 400 && replies.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse("no answer to " + what, replies.isEmpty());
        // Only the first reply is returned; any further ones are ignored here.
        return replies.get(0);
    }

    private static ProductPriceRequestBody singleTrip(List<String> zones) {
        // getInstance hands out a shared body, so callers free it before building a new request.
        ProductPriceRequestBody body = ProductPriceRequestBody.getInstance();
        body.setProductId("10");
        Calendar start = Calendar.getInstance();
        // The validity starts an hour from now, so it is not in the past.
        start.add(Calendar.HOUR_OF_DAY, 1);
        body.setValidationDate(start);
        // With null the zones stay unset, which the first price test uses to get a validation
        // error naming that field.
        if (zones != null) {
            body.setZones(zones);
        }
        body.setQuantity("2");
        return body;
    }

    private Payment addSepa(String iban) throws InterruptedException {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("account_holder", "Erika Mustermann");
        fields.put("iban", iban);
        // Code 41 carries the new method and must be answered with 42; a response with errors
        // yields null instead of a payment method.
        Message reply = request(41, new PaymentMethodAddRequestBody("sepa", fields), "Authentication");
        assertEquals(42, reply.what);
        PaymentMethodAddResponse added = (PaymentMethodAddResponse) reply.obj;
        return added.hasErrors() ? null : added.getPaymentMethod();
    }

    @Test
    public void priceNamesTheMissingFieldAndPricesAComplete() throws Exception {
        // Without zones the price reply (33) names the missing field and carries no transaction
        // key.
        Message reply = request(31, singleTrip(null), "Authentication");
        assertEquals(33, reply.what);
        ProductPriceResponse missing = (ProductPriceResponse) reply.obj;
        assertTrue(missing.hasValidationErrors());
        assertEquals("zones", missing.getValidationErrors().get(0).getFieldName());
        assertNull(missing.getTransactionKey());

        // Drops the shared body so the second request starts from a new one.
        ProductPriceRequestBody.free();
        reply = request(31, singleTrip(Arrays.asList("1", "2", "3")), "Authentication");
        ProductPriceResponse priced = (ProductPriceResponse) reply.obj;
        assertFalse(priced.hasValidationErrors());
        // (2.90 + 2 further zones * 1.40) * 2 persons
        assertEquals(11.40, priced.getPrice(), 0.001);
        // A complete price comes with a transaction key.
        assertNotNull(priced.getTransactionKey());
    }

    /** A price request that the shop drops unanswered is answered as failed, and the next one is priced. */
    @Test
    public void droppedPriceRequestIsAnsweredAsFailed() throws Exception {
        String price = ShopStandIn.API + "product/price";
        // The shop's price path is answered by a handler that closes the exchange without a
        // response, so the service sees a dropped request and replies 26.
        StandInServer.register(ShopStandIn.HOST, price, exchange -> exchange.close());
        try {
            assertEquals(26, request(31, singleTrip(Arrays.asList("1")), "Authentication").what);
        } finally {
            // Restored in finally, with the shop itself as handler, so a failed assertion does not
            // leave the path broken for later tests.
            StandInServer.register(ShopStandIn.HOST, price, ShopStandIn.start());
        }
        ProductPriceRequestBody.free();
        // After the path is restored, a fresh body is priced normally with 33.
        assertEquals(33, request(31, singleTrip(Arrays.asList("1")), "Authentication").what);
    }

    @Test
    public void paymentMethodIsAddedCheckedAndRemoved() throws Exception {
        // An IBAN the shop refuses makes addSepa return null.
        assertNull("an invalid IBAN is refused", addSepa("12345"));
        Payment sepa = addSepa("DE02120300000000202051");
        assertNotNull(sepa);
        // The first method added to the fresh account is expected to be its default.
        assertTrue(sepa.isDefault());

        // Code 39 lists the payment methods; the new one must come first.
        PaymentMethodListResponse list = (PaymentMethodListResponse) request(39, null, "Authentication").obj;
        assertEquals(sepa.getId(), list.getPaymentMethods().get(0).getId());

        // Code 43 with the Payment itself removes it and is answered with 44; the list afterwards
        // must not contain its id.
        assertEquals(44, request(43, sepa, "Authentication").what);
        list = (PaymentMethodListResponse) request(39, null, "Authentication").obj;
        for (Payment method : list.getPaymentMethods()) {
            assertFalse(method.getId().equals(sepa.getId()));
        }
    }

    /** Validation (34) as the summary screen sends it before the purchase (37). */
    private ProductPurchaseResponse buy(Payment method) throws Exception {
        // Both shared bodies are freed so validation and purchase start from new instances.
        ProductPriceRequestBody.free();
        ProductPurchaseRequestBody.free();
        // The validation reply (36) must report payment methods before the purchase is sent.
        Message validity = request(34, singleTrip(Arrays.asList("1")), "Authentication");
        assertEquals(36, validity.what);
        assertTrue(((ProductPriceResponse) validity.obj).hasPaymentMethods());
        ProductPurchaseRequestBody purchase = ProductPurchaseRequestBody.getInstance();
        purchase.setPaymentId(method.getId());
        // The purchase is the one request that takes its credentials under the confirmation key.
        Message reply = request(37, purchase, "ConfirmationAuthentication");
        assertEquals(38, reply.what);
        return (ProductPurchaseResponse) reply.obj;
    }

    @Test
    public void purchaseIsRefusedUnpaid() throws Exception {
        // The default payment service declines, so the purchase carries the payment_declined error
        // and no order.
        ProductPurchaseResponse refused = buy(addSepa("DE02120300000000202051"));
        assertTrue(refused.hasPaymentErrors());
        assertEquals("payment_declined", refused.getPaymentErrors().get(0).getErrorCode());
        assertNull(refused.getOrder());
    }

    @Test
    public void paidPurchaseStoresTheOrdersTicket() throws Exception {
        // PAID lets the payment succeed; tearDown sets the declining service back.
        ShopStandIn.setPaymentService(ShopTesting.PAID);
        ProductPurchaseResponse bought = buy(addSepa("DE02120300000000202051"));
        assertFalse(bought.hasPaymentErrors());
        assertNotNull(bought.getOrder());
        // Takes the first ticket id of the order and checks that the library stored that ticket in
        // its database with the shop's title.
        String ticketId = bought.getOrder().getTickets().keySet().iterator().next();
        TicketPeer tickets = new TicketPeer(controller.get(), DatabaseProvider.getInstance(controller.get()));
        assertEquals("Einzelfahrt", tickets.getTicketById(ticketId).getTitle());
    }

    @Test
    public void requestWithoutSignInIsAnsweredLoginRequiredOnly() throws Exception {
        // The message carries no data bundle, so it has no credentials.
        replies.clear();
        service.send(Message.obtain(null, 39));
        // Idles a fixed 40 rounds, about one second, instead of stopping at the first reply, so a
        // second reply would also be counted.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Exactly one reply, with code 27, is expected for an unauthenticated request.
        assertEquals(1, replies.size());
        assertEquals(27, replies.get(0).what);
    }
}
