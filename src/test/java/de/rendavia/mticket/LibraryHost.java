package de.rendavia.mticket;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.view.LayoutFieldView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.service.RenteroMobileService;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;

/**
 * Does the system's part for the ticket library under Robolectric: binds its service, runs the
 * services that it starts (each on the calling thread, as an IntentService would on its worker)
 * and starts the activities it asks for. Tests name {@code host.TabHosting.PlatformTabHost} and
 * {@code PlatformTabSpec} in their Config, so that the purchases screen's TabHost runs the
 * platform's code.
 */
public final class LibraryHost {

    private final Application app = RuntimeEnvironment.getApplication();

    public LibraryHost() {
        // The helper is a process singleton; each test binds a new service.
        ReflectionHelpers.setStaticField(RenteroMobileServiceConnectionHelper.class, "mInstance", null);
        // a new process: nothing synced yet (the database is new too)
        ReflectionHelpers.setStaticField(RenteroLibrary.class, "has_synced_products", false);
        ReflectionHelpers.setStaticField(RenteroLibrary.class, "has_synced_tickets", false);
        RenteroLibrary.getLibraryEventListener().clear();
        // the user chose the shop when the app asked (RenteroActivity asks while none is chosen)
        BackendManager.saveActiveBackend(app, BackendManager.getActiveBackend());
        RenteroMobileService service = Robolectric.buildService(RenteroMobileService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RenteroMobileService.class), service.onBind(null));
    }

    /** Starts an activity as the system does for an intent, and brings it to the front. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The next activity that the app asked to start, started; null when it asked for none. */
    public Activity startNext() {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** Runs the services started so far and what they hand to the main thread. */
    public void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> started = Class.forName(intent.getComponent().getClassName());
                if (!IntentService.class.isAssignableFrom(started)) {
                    continue; // a bound service, recorded here too
                }
                Class<? extends IntentService> type = started.asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(type, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                service.onDestroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(intent.toString(), e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds (background tasks post their results), at most 10 s. */
    public void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** The screen shown in the library's activity. */
    public static Fragment screen(RenteroActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(de.rentero.mobile.android.mvv.R.id.rentero_fragment_container);
    }

    /** The views of a type in a view tree, in layout order. */
    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<V>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Taps a child row of an expandable list. */
    public static void tapChild(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, list.getExpandableListAdapter().getChildId(group, child));
    }

    /** Fills a form field as the user does: taps it, types into its dialog, confirms. */
    public static void fill(LayoutFieldView field, String... texts) {
        field.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = views(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) {
            inputs.get(i).setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a choice of a form field's list dialog. */
    public static void choose(LayoutFieldView field, int item) {
        field.getChildAt(0).performClick();
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tickets that a list of my purchases shows. */
    public static List<de.rendavia.mticket.model.ticket.BaseTicket> ticketRows(android.widget.ListView list) {
        List<de.rendavia.mticket.model.ticket.BaseTicket> tickets = new ArrayList<de.rendavia.mticket.model.ticket.BaseTicket>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof de.rendavia.mticket.model.ticket.BaseTicket) {
                tickets.add((de.rendavia.mticket.model.ticket.BaseTicket) list.getAdapter().getItem(i));
            }
        }
        return tickets;
    }

    /** The test user's credit card, stored from another device (the first one is the default). */
    public static de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest addCardElsewhere() throws Exception {
        return addPaymentElsewhere("creditcard", "card_number", "4111111111111111");
    }

    /** A payment method of the test user, stored from another device, with its fields' names and values. */
    public static de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest addPaymentElsewhere(String type, String... fields) throws Exception {
        java.util.HashMap<String, String> values = new java.util.HashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest add = new de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest(
                new de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody(type, values),
                standin.shop.ShopStandIn.TEST_USER + ":" + standin.shop.ShopStandIn.TEST_PASSWORD);
        add.execute();
        return add;
    }

    /**
     * Does the browser's part for a page that the library shows in a WebView (Robolectric's loads
     * nothing): fetches the page from its server, sends its form as the user's tap does, and starts
     * the WebView on the address that the form leads to.
     */
    public static void sendForm(android.webkit.WebView view) throws Exception {
        java.net.URL page = new java.net.URL(Shadows.shadowOf(view).getLastLoadedUrl());
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("action=\"([^\"]*)\".*name=\"([^\"]*)\" value=\"([^\"]*)\"")
                .matcher(read(page));
        if (!form.find()) {
            throw new AssertionError("no form on " + page);
        }
        java.net.URL target = new java.net.URL(page, form.group(1) + "?" + form.group(2) + "=" + java.net.URLEncoder.encode(form.group(3), "UTF-8"));
        read(target);
        Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, target.toString(), null);
    }

    private static String read(java.net.URL url) throws java.io.IOException {
        java.io.InputStream in = url.openStream();
        try {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** A paid purchase of one single trip ticket by the test user from another device. */
    public static void buyElsewhere() throws Exception {
        buyElsewhere("10");
    }

    /** A paid purchase of one ticket of the product for the test user, from another device. */
    public static void buyElsewhere(String productId) throws Exception {
        String auth = standin.shop.ShopStandIn.TEST_USER + ":" + standin.shop.ShopStandIn.TEST_PASSWORD;
        standin.shop.ShopStandIn.setPaymentService(de.rendavia.ticketkauf.ShopTesting.PAID);
        // a direct debit: the card's additional step needs a browser
        de.rendavia.ticketkauf.requestclient.PaymentMethodAddRequest add = addPaymentElsewhere("sepa",
                "account_holder", "Erika Mustermann", "iban", "DE02120300000000202051");
        de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody body = de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody.getInstance();
        body.setProductId(productId);
        body.setValidationDate(java.util.Calendar.getInstance());
        body.setZones(java.util.Arrays.asList("1"));
        body.setQuantity("1");
        de.rendavia.ticketkauf.requestclient.ProductPriceRequest price = new de.rendavia.ticketkauf.requestclient.ProductPriceRequest(body);
        price.execute();
        de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody purchase = de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody.getInstance();
        purchase.setPaymentId(add.parseResponse().getPaymentMethod().getId());
        purchase.setTransactionKey(price.parseResponse().getTransactionKey());
        new de.rendavia.ticketkauf.requestclient.ProductPurchaseRequest(auth, purchase, RuntimeEnvironment.getApplication()).execute();
        de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody.free();
        de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody.free();
        de.rendavia.mticket.database.DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).close();
    }
}
