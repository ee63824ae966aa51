package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.fragment.login.purchase.confirm.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.showpurchases.ShowPurchaseFragment;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshExpandableListView;
import de.rendavia.ticketkauf.ShopTesting;
import de.rentero.mobile.android.mvv.R;
import host.TabHosting;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.os.Bundle;
import android.webkit.WebView;

import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.ticketkauf.helper.BaseLayoutFieldDeserializer;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;

/**
 * A ticket is bought through the library's screens against the stand-in shop, and the rules that
 * the purchase flow rests on.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class PurchaseFlowTest {

    private LibraryHost host;
    private RenteroActivity activity;

    @Before
    public void setUp() throws Exception {
        ShopTesting.setUp(true);
        host = new LibraryHost();
    }

    @After
    public void tearDown() {
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    private RenteroActivity open() {
        return host.start(RenteroActivity.class, new Intent(RuntimeEnvironment.getApplication(), RenteroActivity.class));
    }

    private void tapNavigationButton() throws Exception {
        activity.findViewById(R.id.mticket_navigation_button).performClick();
        host.settle();
    }

    private void awaitScreen(final Class<?> type) throws Exception {
        host.until(() -> type.isInstance(LibraryHost.screen(activity)));
    }

    private String price() {
        return ((TextView) activity.findViewById(R.id.mticket_navigation_price)).getText().toString();
    }

    /** Confirms the purchase with the password, as the confirmation screen asks. */
    private void confirmWithPassword() throws Exception {
        awaitScreen(PurchaseConfirmationLoginFragment.class);
        ((EditText) activity.findViewById(R.id.rentero_login_pass)).setText(ShopStandIn.TEST_PASSWORD);
        activity.findViewById(R.id.rentero_login_btn_login).performClick();
    }

    @Test
    public void ticketIsBoughtFromTheProductListToMyPurchases() throws Exception {
        activity = open();
        assertTrue(LibraryHost.screen(activity) instanceof ShowPurchaseFragment);
        tapNavigationButton();
        awaitScreen(ProductListFragment.class);
        ExpandableListView products = ((PullToRefreshExpandableListView) activity.findViewById(R.id.rentero_product_list_exp_view)).getAdapterView();
        host.until(() -> products.getExpandableListAdapter() != null && products.getExpandableListAdapter().getGroupCount() == 2);
        LibraryHost.tapChild(products, 0, 0);
        awaitScreen(ProductFragment.class);
        assertEquals("Einzelfahrt", ((TextView) activity.findViewById(R.id.rentero_prod_name)).getText().toString());

        List<LayoutFieldView> fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        LibraryHost.fill(fields.get(1), "1", "2");
        LibraryHost.choose(fields.get(2), 1);
        // (2.90 + 1.40 for the second zone) * 2 persons, priced by the shop
        host.until(() -> price().contains("8.60") || price().contains("8,60"));

        tapNavigationButton();
        awaitScreen(PaymentListFragment.class);
        ExpandableListView methods = (ExpandableListView) activity.findViewById(R.id.rentero_payment_list_exp_view);
        LibraryHost.tapChild(methods, 0, 0);
        awaitScreen(PaymentParameterFragment.class);
        fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        LibraryHost.fill(fields.get(0), "Erika Mustermann");
        LibraryHost.fill(fields.get(1), "DE02120300000000202051");
        tapNavigationButton();
        awaitScreen(PaymentListFragment.class);
        ExpandableListView stored = (ExpandableListView) activity.findViewById(R.id.rentero_payment_list_exp_view);
        host.until(() -> stored.getExpandableListAdapter().getGroupCount() == 2);
        LibraryHost.tapChild(stored, 0, 0);
        awaitScreen(SummaryFragment.class);
        assertEquals("Einzelfahrt", ((TextView) activity.findViewById(R.id.rentero_summary_ticketname)).getText().toString());

        tapNavigationButton();
        confirmWithPassword();
        awaitScreen(SummaryFragment.class);
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Die Zahlung wurde nicht ausgeführt.",
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim());
        assertTrue(RenteroLibrary.getTickets(activity).isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        ShopStandIn.setPaymentService(ShopTesting.PAID);
        tapNavigationButton();
        confirmWithPassword();
        awaitScreen(ShowPurchaseFragment.class);
        List<BaseTicket> tickets = RenteroLibrary.getTickets(activity);
        assertEquals(1, tickets.size());
        ListView rows = LibraryHost.views(activity.findViewById(android.R.id.tabcontent), ListView.class).get(0);
        host.until(() -> LibraryHost.ticketRows(rows).size() == 1);
        assertEquals(tickets.get(0).getPurchaseId(), LibraryHost.ticketRows(rows).get(0).getPurchaseId());
    }

    private static final Gson SHOP_JSON = new GsonBuilder().registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer()).create();
    private static final String SEPA = "{\"id\":\"sepa\",\"name\":\"Lastschrift\",\"type\":\"elv\",\"storable\":true,\"storable_standalone\":true,\"layout_blocks\":[]}";
    private static final String STORED = "{\"id\":\"sepa-1\",\"name\":\"Lastschrift\",\"type\":\"elv\",\"stored\":true,\"layout_blocks\":[]}";

    private static ProductPriceResponse validity(String accountErrors, String methods) {
        return SHOP_JSON.fromJson("{\"price\":2.9,\"transaction_key\":\"T-1\",\"errors\":[],\"customer_consent\":[],"
                + "\"account_errors\":[" + accountErrors + "],\"account_fields\":[],\"payment_methods\":[" + methods + "]}",
                ProductPriceResponse.class);
    }

    /** The product form of the single trip ticket, opened from the list as the user does. */
    private void openSingleTripForm() throws Exception {
        activity = open();
        Bundle args = new Bundle();
        args.putLong(ProductFragment.KEY, 10);
        activity.getEosFragmentManager().performFragmentTransaction(new ProductFragment(), args, true, EosFragmentManager.KEY_PRODUCT);
        awaitScreen(ProductFragment.class);
    }

    private void backToTheForm() throws Exception {
        activity.getEosFragmentManager().popBackStack(EosFragmentManager.KEY_PRODUCT);
        awaitScreen(ProductFragment.class);
    }

    @Test
    public void validityLeadsToCustomerDataThePaymentListOrTheSummary() throws Exception {
        openSingleTripForm();
        activity.onProductValidityInfoAvailable(validity("{\"field_name\":\"email\",\"error_message\":\"fehlt\",\"error_code\":\"required\"}", SEPA));
        awaitScreen(CustomerDataFragment.class);

        backToTheForm();
        activity.onProductValidityInfoAvailable(validity("", SEPA + "," + SEPA.replace("sepa", "creditcard")));
        awaitScreen(PaymentListFragment.class);

        backToTheForm();
        // with the customer's default method the list is skipped
        activity.onProductValidityInfoAvailable(validity("", STORED.replace("\"stored\":true", "\"stored\":true,\"default\":true") + "," + SEPA));
        awaitScreen(SummaryFragment.class);
    }

    @Test
    public void purchaseResultLeadsToTheWebStepTheFormOrAnError() throws Exception {
        openSingleTripForm();
        activity.onProductValidityInfoAvailable(validity("", STORED));
        awaitScreen(SummaryFragment.class);

        String done = "http://shop.transit.example/mobile.php/payment/done";
        activity.OnProductPurchaseInfoAvailable(SHOP_JSON.fromJson("{\"browser\":{\"redirect_url\":\"http://shop.transit.example/mobile.php/payment/3ds\","
                + "\"done_url\":\"" + done + "\"}}", ProductPurchaseResponse.class), null);
        awaitScreen(BrowserInteractionFragment.class);
        WebView page = LibraryHost.views(LibraryHost.screen(activity).getView(), WebView.class).get(0);
        assertEquals("http://shop.transit.example/mobile.php/payment/3ds", Shadows.shadowOf(page).getLastLoadedUrl());
        // the payment page goes on to the done address
        Shadows.shadowOf(page).getWebViewClient().onPageStarted(page, done, null);
        awaitScreen(SummaryFragment.class);

        activity.OnProductPurchaseInfoAvailable(SHOP_JSON.fromJson("{\"product_errors\":[{\"field_name\":\"zones\","
                + "\"error_message\":\"Zone unbekannt\",\"error_code\":\"zones\"}]}", ProductPurchaseResponse.class), null);
        awaitScreen(ProductFragment.class);

        activity.OnProductPurchaseInfoAvailable(SHOP_JSON.fromJson("{\"order\":{\"number\":\"O-1\",\"tickets\":{}}}", ProductPurchaseResponse.class), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(LibraryHost.screen(activity) instanceof ProductFragment);
    }
}
