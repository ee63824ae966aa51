/*
 * Drives the library's purchase screens in one RenteroActivity, with a fresh ShopTesting setup and
 * LibraryHost for each test. Screens change only after shop responses are posted back, so every
 * wait goes through LibraryHost.until. Some tests walk the user's path from the product list to My
 * purchases. Others open the form directly and hand the activity price or purchase responses
 * parsed with SHOP_JSON, to see which screen each outcome leads to. The payment service set on
 * ShopStandIn decides whether a purchase is paid, and tearDown sets it back to unpaid.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.FavoriteProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.login.purchase.PurchaseLoginFragment;
import de.rendavia.mticket.fragment.login.purchase.confirm.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.showpurchases.ShowPurchaseFragment;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.autocomplete.location.LocationAutoCompleteEditText;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshExpandableListView;
import de.rendavia.ticketkauf.ShopTesting;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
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
 * A ticket is bought through the library's screens against the stand-in shop (also signed out, and
 * with a card whose payment needs the shop's page), the product form's favourites, location
 * suggestions and passenger from a contact, and the rules that the purchase flow rests on.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class PurchaseFlowTest {

    // A new host per test, because its constructor clears the library's static sync flags and
    // listeners and binds a new service.
    private LibraryHost host;
    // Set by open() or openForm(); the helpers below read the screen and views from it.
    private RenteroActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the host is built, so the host binds its service against the shop as set up
        // for this test.
        ShopTesting.setUp(true);
        host = new LibraryHost();
    }

    @After
    public void tearDown() {
        // Tests that switch to PAID would otherwise leave it set for the next one.
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
    }

    // Starts the activity as the launcher would and settles, so the services and posts from its
    // start have run.
    private RenteroActivity open() {
        return host.start(RenteroActivity.class, new Intent(RuntimeEnvironment.getApplication(), RenteroActivity.class));
    }

    // The button's action often starts a service, and settle runs it on this thread before the
    // test goes on.
    private void tapNavigationButton() throws Exception {
        activity.findViewById(R.id.mticket_navigation_button).performClick();
        host.settle();
    }

    // Polls for up to 10 s, because the fragment is replaced only after a response arrives.
    private void awaitScreen(final Class<?> type) throws Exception {
        host.until(() -> type.isInstance(LibraryHost.screen(activity)));
    }

    // Callers match both "." and "," as the decimal separator, since the text is formatted by the
    // app.
    private String price() {
        return ((TextView) activity.findViewById(R.id.mticket_navigation_price)).getText().toString();
    }

    /** Confirms the purchase with the password, as the confirmation screen asks. */
    private void confirmWithPassword() throws Exception {
        // Buying through the navigation button leads to this screen first, so confirmation always
        // waits for it.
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
        // The adapter is set only after the product sync, so its null case is checked before
        // counting its two groups.
        host.until(() -> products.getExpandableListAdapter() != null && products.getExpandableListAdapter().getGroupCount() == 2);
        LibraryHost.tapChild(products, 0, 0);
        awaitScreen(ProductFragment.class);
        assertEquals("Einzelfahrt", ((TextView) activity.findViewById(R.id.rentero_prod_name)).getText().toString());

        List<LayoutFieldView> fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        // Field 1 is the zone field: its dialog has one input per zone, and "1" and "2" fill the
        // first two.
        LibraryHost.fill(fields.get(1), "1", "2");
        // Item 1 of field 2's list is the choice the price below takes as two persons.
        LibraryHost.choose(fields.get(2), 1);
        // (2.90 + 1.40 for the second zone) * 2 persons, priced by the shop
        host.until(() -> price().contains("8.60") || price().contains("8,60"));
        // cancelling the zone dialog puts back the zones that were set
        fields.get(1).getChildAt(0).performClick();
        // The zone field is opened again, so the latest dialog is the zone dialog with "1" and "2"
        // still in it.
        AlertDialog zoneDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText firstZone = LibraryHost.views(zoneDialog.getWindow().getDecorView(), EditText.class).get(0);
        firstZone.setText("3");
        zoneDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The input the test changed to "3" holds "1" again after Cancel, so cancelling restored
        // the zones.
        assertEquals("1", firstZone.getText().toString());

        tapNavigationButton();
        awaitScreen(PaymentListFragment.class);
        ExpandableListView methods = (ExpandableListView) activity.findViewById(R.id.rentero_payment_list_exp_view);
        // The first method of the first group opens its parameter form, where fields 0 and 1 take
        // the holder and the IBAN.
        LibraryHost.tapChild(methods, 0, 0);
        awaitScreen(PaymentParameterFragment.class);
        fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        LibraryHost.fill(fields.get(0), "Erika Mustermann");
        LibraryHost.fill(fields.get(1), "DE02120300000000202051");
        tapNavigationButton();
        awaitScreen(PaymentListFragment.class);
        ExpandableListView stored = (ExpandableListView) activity.findViewById(R.id.rentero_payment_list_exp_view);
        // Storing the new method adds a group to the list, so two groups show that the store came
        // back.
        host.until(() -> stored.getExpandableListAdapter().getGroupCount() == 2);
        // After storing, the first child of the first group is the stored method, and tapping it
        // leads to the summary.
        LibraryHost.tapChild(stored, 0, 0);
        awaitScreen(SummaryFragment.class);
        assertEquals("Einzelfahrt", ((TextView) activity.findViewById(R.id.rentero_summary_ticketname)).getText().toString());

        tapNavigationButton();
        confirmWithPassword();
        awaitScreen(SummaryFragment.class);
        // The payment failure comes back as a dialog posted after the purchase response, hence the
        // wait for it to show.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Die Zahlung wurde nicht ausgeführt.",
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim());
        // The failed payment left nothing in the library's ticket store.
        assertTrue(RenteroLibrary.getTickets(activity).isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        // The form's state is still held, so only the payment service changes before buying again.
        ShopStandIn.setPaymentService(ShopTesting.PAID);
        tapNavigationButton();
        confirmWithPassword();
        awaitScreen(ShowPurchaseFragment.class);
        List<BaseTicket> tickets = RenteroLibrary.getTickets(activity);
        assertEquals(1, tickets.size());
        ListView rows = LibraryHost.views(activity.findViewById(android.R.id.tabcontent), ListView.class).get(0);
        host.until(() -> LibraryHost.ticketRows(rows).size() == 1);
        // The row shown in the current tab is the one purchase the library stored, matched by
        // purchase id.
        assertEquals(tickets.get(0).getPurchaseId(), LibraryHost.ticketRows(rows).get(0).getPurchaseId());
    }

    // Parses hand-written shop JSON into the library's response types, with
    // BaseLayoutFieldDeserializer registered for BaseLayoutField values.
    private static final Gson SHOP_JSON = new GsonBuilder().registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer()).create();
    // A method that can be stored, with no layout blocks; the tests build further methods from it
    // by text replacement.
    private static final String SEPA = "{\"id\":\"sepa\",\"name\":\"Lastschrift\",\"type\":\"elv\",\"storable\":true,\"storable_standalone\":true,\"layout_blocks\":[]}";
    // A method the customer has stored, without a default flag.
    private static final String STORED = "{\"id\":\"sepa-1\",\"name\":\"Lastschrift\",\"type\":\"elv\",\"stored\":true,\"layout_blocks\":[]}";

    // Builds a price response with a fixed price and key, splicing both arguments into arrays. For
    // example, validity("", STORED) gives "account_errors":[] and one stored method.
    private static ProductPriceResponse validity(String accountErrors, String methods) {
        return SHOP_JSON.fromJson("{\"price\":2.9,\"transaction_key\":\"T-1\",\"errors\":[],\"customer_consent\":[],"
                + "\"account_errors\":[" + accountErrors + "],\"account_fields\":[],\"payment_methods\":[" + methods + "]}",
                ProductPriceResponse.class);
    }

    /** The product form of the single trip ticket, opened from the list as the user does. */
    private void openSingleTripForm() throws Exception {
        // Product 10 is also the one buyElsewhere buys by default.
        openForm(10);
    }

    // Pushes the product form straight onto the library's fragment manager under KEY_PRODUCT,
    // skipping the product list; backToTheForm pops back to that entry.
    private void openForm(long product) throws Exception {
        activity = open();
        Bundle args = new Bundle();
        args.putLong(ProductFragment.KEY, product);
        activity.getEosFragmentManager().performFragmentTransaction(new ProductFragment(), args, true, EosFragmentManager.KEY_PRODUCT);
        awaitScreen(ProductFragment.class);
    }

    // Each validity outcome leaves the form, so the next case needs the form on top again.
    private void backToTheForm() throws Exception {
        activity.getEosFragmentManager().popBackStack(EosFragmentManager.KEY_PRODUCT);
        awaitScreen(ProductFragment.class);
    }

    @Test
    public void validityLeadsToCustomerDataThePaymentListOrTheSummary() throws Exception {
        // Each call mimics the shop's answer to the form's price request, and the activity picks
        // the next screen from it.
        openSingleTripForm();
        // An account error on a customer field sends the buyer to the customer data form.
        activity.onProductValidityInfoAvailable(validity("{\"field_name\":\"email\",\"error_message\":\"fehlt\",\"error_code\":\"required\"}", SEPA));
        awaitScreen(CustomerDataFragment.class);

        backToTheForm();
        // No errors and two methods to choose from lead to the list. The replace turns the id
        // "sepa" into "creditcard" and leaves the name as it is.
        activity.onProductValidityInfoAvailable(validity("", SEPA + "," + SEPA.replace("sepa", "creditcard")));
        awaitScreen(PaymentListFragment.class);

        backToTheForm();
        // with the customer's default method the list is skipped
        activity.onProductValidityInfoAvailable(validity("", STORED.replace("\"stored\":true", "\"stored\":true,\"default\":true") + "," + SEPA));
        awaitScreen(SummaryFragment.class);
    }

    @Test
    public void purchaseResultLeadsToTheFormOrAnError() throws Exception {
        openSingleTripForm();
        // Here a single stored method, though not flagged default, is enough to go straight to the
        // summary.
        activity.onProductValidityInfoAvailable(validity("", STORED));
        awaitScreen(SummaryFragment.class);

        // A product error on the zones sends the buyer back to the form to correct them.
        activity.OnProductPurchaseInfoAvailable(SHOP_JSON.fromJson("{\"product_errors\":[{\"field_name\":\"zones\","
                + "\"error_message\":\"Zone unbekannt\",\"error_code\":\"zones\"}]}", ProductPurchaseResponse.class), null);
        awaitScreen(ProductFragment.class);

        // An order without tickets raises a dialog, and the screen stays on the form.
        activity.OnProductPurchaseInfoAvailable(SHOP_JSON.fromJson("{\"order\":{\"number\":\"O-1\",\"tickets\":{}}}", ProductPurchaseResponse.class), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(LibraryHost.screen(activity) instanceof ProductFragment);
    }

    @Test
    public void favouriteIsSavedReopenedAndDeleted() throws Exception {
        // The favourite stores the zones "1" and "2" filled here under the name typed into the
        // save dialog.
        openSingleTripForm();
        List<LayoutFieldView> fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        LibraryHost.fill(fields.get(1), "1", "2");
        activity.findViewById(R.id.rentero_favorite_button).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        LibraryHost.views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Zwei Zonen");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Saving shows a further dialog, which is dismissed so it does not cover the lists below.
        ShadowDialog.getLatestDialog().dismiss();

        activity.getEosFragmentManager().performFragmentTransaction(new ProductListFragment(), null, true, ProductListFragment.TAG);
        awaitScreen(ProductListFragment.class);
        // The image button of the product list's navigation opens the favourites.
        activity.findViewById(R.id.mticket_navigation_imagebutton).performClick();
        awaitScreen(FavoriteProductListFragment.class);
        ListView favourites = (ListView) activity.findViewById(R.id.rentero_favorite_product_list_view);
        assertEquals(1, favourites.getAdapter().getCount());
        // The row is built straight from the adapter, so its name can be read without a layout
        // pass.
        View row = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("Zwei Zonen", ((TextView) row.findViewById(R.id.rentero_tvChild)).getText().toString());

        // the favourite opens the form with its zones, which the shop prices
        favourites.performItemClick(row, 0, 0);
        awaitScreen(ProductFragment.class);
        // One person over two zones: 2.90 + 1.40 = 4.30.
        host.until(() -> price().contains("4.30") || price().contains("4,30"));

        activity.getEosFragmentManager().popBackStack(EosFragmentManager.KEY_FAVORITE_PRODUCTLIST);
        awaitScreen(FavoriteProductListFragment.class);
        // Looked up again after popping back instead of reusing an earlier reference.
        ListView remaining = (ListView) activity.findViewById(R.id.rentero_favorite_product_list_view);
        // A long press on row 0 asks whether to delete it, and the positive button confirms.
        remaining.getOnItemLongClickListener().onItemLongClick(remaining, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, remaining.getAdapter().getCount());
        assertEquals(activity.getString(R.string.fav_prod_no_favs_hint),
                ((TextView) activity.findViewById(R.id.rentero_fav_prod_footer_text)).getText().toString());
    }

    @Test
    public void locationIsChosenFromTheShopsSuggestions() throws Exception {
        // Product 12's form has a location field at index 1, whose dialog holds the autocomplete
        // input.
        openForm(12);
        LayoutFieldView location = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).get(1);
        location.getChildAt(0).performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LocationAutoCompleteEditText input = LibraryHost.views(dialog.getWindow().getDecorView(), LocationAutoCompleteEditText.class).get(0);
        AutoCompleteTextView text = input.getEditTextView();
        text.setText("haupt");
        // Suggestions come from the shop in the background, so the count is polled; "haupt" yields
        // two.
        host.until(() -> text.getAdapter().getCount() == 2);
        assertEquals("Hauptfriedhof", ((BaseLocation) text.getAdapter().getItem(1)).getCompleteName());
        // Picking suggestion 1 fills the field from it and closes the dialog.
        text.getOnItemClickListener().onItemClick(null, null, 1, 1);
        host.settle();
        assertFalse(dialog.isShowing());
        // ProductPriceRequestBody is a shared instance, so the chosen location can be seen in the
        // request being built before any price comes back.
        host.until(() -> ProductPriceRequestBody.getInstance().getBodyAsJsonObject().toString().contains("1000002"));
        assertTrue(LibraryHost.views(location, TextView.class).stream().anyMatch(v -> "Hauptfriedhof".contentEquals(v.getText())));
    }

    /** The phone's address book, as the contacts provider answers the library's queries by kind and contact. */
    public static class AddressBook extends ContentProvider {
        /**
         * Holds three rows for contact 42, one of each kind. The column names are the Data ones
         * the library's queries ask for.
         */
        private final MatrixCursor rows = new MatrixCursor(new String[] {Data.CONTACT_ID, Data.MIMETYPE,
                StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, StructuredPostal.STREET, StructuredPostal.POSTCODE,
                StructuredPostal.CITY, StructuredPostal.COUNTRY, Event.START_DATE});

        @Override
        public boolean onCreate() {
            // Strings are used, because query copies every column with getString and compares the
            // first two as text.
            rows.addRow(new Object[] {"42", StructuredName.CONTENT_ITEM_TYPE, "Erika", "Mustermann", null, null, null, null, null});
            rows.addRow(new Object[] {"42", StructuredPostal.CONTENT_ITEM_TYPE, null, null, "Musterweg 5", "80331", "München", "Deutschland", null});
            rows.addRow(new Object[] {"42", Event.CONTENT_ITEM_TYPE, null, null, null, null, null, null, "1980-05-17"});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and the selection text. A row matches when its mimetype equals
            // args[0] and its contact id equals args[1], so the library's selection args must come
            // in that order. For example, args {StructuredName.CONTENT_ITEM_TYPE, "42"} return
            // only the name row, with the projection's columns copied by name.
            MatrixCursor found = new MatrixCursor(projection);
            for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
                if (rows.getString(1).equals(args[0]) && rows.getString(0).equals(args[1])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = rows.getString(rows.getColumnIndex(projection[i]));
                    }
                    found.addRow(row);
                }
            }
            return found;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type, insert, delete and update report nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void passengerIsFilledFromAContact() throws Exception {
        // Without this permission the library would not read contacts; the provider is then
        // registered under the contacts authority so the library's queries reach AddressBook.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        openForm(11);
        List<LayoutFieldView> fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        // Field 2's dialog offers the contact pick on its negative button, which starts an
        // ACTION_PICK activity for result.
        fields.get(2).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI ends in 42, the contact id that AddressBook's rows use.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 42)));
        host.settle();
        // The passenger fields 3 and 4 show only once the contact is filled in, with its given and
        // family names.
        assertEquals(View.VISIBLE, fields.get(3).getVisibility());
        assertTrue(LibraryHost.views(fields.get(3), TextView.class).stream().anyMatch(v -> "Erika".contentEquals(v.getText())));
        assertTrue(LibraryHost.views(fields.get(4), TextView.class).stream().anyMatch(v -> "Mustermann".contentEquals(v.getText())));
    }

    @Test
    public void signedOutBuyerLogsInDuringThePurchase() throws Exception {
        // Stored before signing out. The shop then reports the card as the customer's default when
        // validation runs after login.
        LibraryHost.addCardElsewhere();
        Session.logout(RuntimeEnvironment.getApplication());
        openSingleTripForm();
        // One zone, so the price is the base fare of 2.90.
        LibraryHost.fill(LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).get(1), "1");
        host.until(() -> price().contains("2.90") || price().contains("2,90"));
        tapNavigationButton();
        awaitScreen(PurchaseLoginFragment.class);
        ((EditText) activity.findViewById(R.id.rentero_login_user)).setText(ShopStandIn.TEST_USER);
        ((EditText) activity.findViewById(R.id.rentero_login_pass)).setText(ShopStandIn.TEST_PASSWORD);
        activity.findViewById(R.id.rentero_login_btn_login).performClick();
        // signed in, the validation goes on with the customer's default card
        awaitScreen(SummaryFragment.class);
        assertTrue(Session.isUserLoggedIn(activity));
        // buying then asks for the password again, as for a customer who was signed in
        tapNavigationButton();
        awaitScreen(PurchaseConfirmationLoginFragment.class);
    }

    /** A day ticket for the customer ("Ich fahre selbst" ticked: no passenger is sent), three zones. */
    @Test
    public void dayTicketForTheCustomerIsPaidByCardThroughTheShopsPageIntoMyPurchases() throws Exception {
        LibraryHost.addCardElsewhere();
        ShopStandIn.setPaymentService(ShopTesting.PAID);
        openForm(11);
        // Three zones: 7.80 + 2 × 2.10 = 12.00.
        LibraryHost.fill(LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).get(1), "1", "2", "3");
        // 7.80 + 2.10 for each further zone
        host.until(() -> price().contains("12.00") || price().contains("12,00"));
        // The stored card is the default, so the payment list is skipped and the summary follows.
        tapNavigationButton();
        awaitScreen(SummaryFragment.class);
        tapNavigationButton();
        confirmWithPassword();
        // the card's issuer asks the customer on the shop's page; the purchase is then sent again
        awaitScreen(BrowserInteractionFragment.class);
        // The browser screen holds a single WebView, whose last loaded URL is the shop's page with
        // the form.
        LibraryHost.sendForm(LibraryHost.views(LibraryHost.screen(activity).getView(), WebView.class).get(0));
        awaitScreen(ShowPurchaseFragment.class);
        // The resent purchase stored exactly one ticket in the library.
        assertEquals(1, RenteroLibrary.getTickets(activity).size());
    }
}
