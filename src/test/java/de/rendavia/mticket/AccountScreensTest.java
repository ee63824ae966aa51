/*
 * Drives the ticket library's screens inside RenteroActivity through LibraryHost, after
 * ShopTesting.setUp(false) before each test. Each step clicks a view, a dialog button or a menu
 * item, and host.until then waits for a condition, so no test assumes that a screen change or a
 * shop answer is immediate. The tests cover login with a wrong and then a right password,
 * switching the active backend through a dialog, the forgotten-password and registration flows,
 * the info screen's personal data and logout, and a services screen for a shop read from a
 * backends file. The last test also checks which host gets the shop's HTTP credentials.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.information.InfoGroupServiceFragment;
import de.rendavia.mticket.information.child.InfoChild;
import de.rendavia.mticket.showpurchases.ShowPurchaseFragment;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.ticketkauf.ShopTesting;
import de.rendavia.ticketkauf.backend.BackendLoader;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;
import host.TabHosting;
import standin.StandInTestRunner;
import standin.shop.ShopStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-out start screen with its backend choice, login, forgotten password and registration,
 * and the info and services screens, against the stand-in shop.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, shadows = {TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class})
public class AccountScreensTest {

    private LibraryHost host;
    // Set by open; each test opens its own activity.
    private RenteroActivity activity;

    @Before
    public void setUp() throws Exception {
        ShopTesting.setUp(false);
        host = new LibraryHost();
    }

    private void open() {
        activity = host.start(RenteroActivity.class, new Intent(RuntimeEnvironment.getApplication(), RenteroActivity.class));
    }

    private AlertDialog latestDialog() {
        // Cast to AlertDialog because the tests click its buttons; it can be null before any
        // dialog is shown, which one wait below checks.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void awaitScreen(final Class<?> type) throws Exception {
        // Reads the current screen again on each check, so the wait ends as soon as the expected
        // fragment is showing.
        host.until(() -> type.isInstance(LibraryHost.screen(activity)));
    }

    @Test
    public void startScreenLogsInAndChangesTheBackend() throws Exception {
        open();
        assertTrue(LibraryHost.screen(activity) instanceof ShowPurchaseFragment);
        assertFalse("the tabs wait for a login", activity.findViewById(android.R.id.tabs).isEnabled());
        View change = activity.findViewById(R.id.rentero_start_change_backend_button);
        assertEquals(View.VISIBLE, change.getVisibility());

        activity.findViewById(R.id.rentero_start_login_button).performClick();
        awaitScreen(LoginFragment.class);
        ((EditText) activity.findViewById(R.id.rentero_login_user)).setText(ShopStandIn.TEST_USER);
        ((EditText) activity.findViewById(R.id.rentero_login_pass)).setText("wrong");
        activity.findViewById(R.id.rentero_login_btn_login).performClick();
        // The button is enabled again once the failed attempt has been answered, which is the
        // point at which the login state can be checked.
        host.until(() -> activity.findViewById(R.id.rentero_login_btn_login).isEnabled());
        assertFalse(Session.isUserLoggedIn(activity));
        ((EditText) activity.findViewById(R.id.rentero_login_pass)).setText(ShopStandIn.TEST_PASSWORD);
        // Retried with the right password on the same screen.
        activity.findViewById(R.id.rentero_login_btn_login).performClick();
        awaitScreen(ShowPurchaseFragment.class);
        assertTrue(Session.isUserLoggedIn(activity));
        // Once logged in, the tabs become usable.
        assertTrue(activity.findViewById(android.R.id.tabs).isEnabled());
    }

    @Test
    public void backendChoiceWipesAndRestartsWithTheOtherShop() throws Exception {
        open();
        // Captured before the change so that the wait below ends when the active backend's name
        // differs.
        String before = BackendManager.getActiveBackend().getName();
        activity.findViewById(R.id.rentero_start_change_backend_button).performClick();
        // Picks the second list entry, index 1, and confirms it with the positive button.
        Shadows.shadowOf(latestDialog()).clickOnItem(1);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> !BackendManager.getActiveBackend().getName().equals(before));
        // The new active backend is the second one in getBackends, matching the item chosen.
        assertEquals(BackendManager.getBackends().get(1).getName(), BackendManager.getActiveBackend().getName());
    }

    @Test
    public void forgottenPasswordAndRegistrationReachTheShop() throws Exception {
        open();
        activity.findViewById(R.id.rentero_start_login_button).performClick();
        awaitScreen(LoginFragment.class);
        ((EditText) activity.findViewById(R.id.rentero_login_user)).setText(ShopStandIn.TEST_USER);
        activity.findViewById(R.id.rentero_login_btn_forgot_pwd).performClick();
        // Matches only the start of the shop's confirmation message.
        host.until(() -> latestDialog() != null && latestDialog().isShowing()
                && String.valueOf(Shadows.shadowOf(latestDialog()).getMessage()).startsWith("Wir haben Ihnen"));
        latestDialog().dismiss();

        activity.findViewById(R.id.rentero_login_btn_register).performClick();
        awaitScreen(CustomerDataFragment.class);
        // The form's fields are built after the screen appears, so the test waits for all four.
        host.until(() -> LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).size() == 4);
        List<LayoutFieldView> fields = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class);
        // The fields are filled as e-mail, password, first name and last name, so the test depends
        // on that field order.
        LibraryHost.fill(fields.get(0), "neu@shop.transit.example");
        LibraryHost.fill(fields.get(1), "geheim1");
        LibraryHost.fill(fields.get(2), "Erika");
        LibraryHost.fill(fields.get(3), "Mustermann");
        activity.findViewById(R.id.mticket_navigation_button).performClick();
        host.until(() -> latestDialog().isShowing()
                && "Ihr Konto ist angelegt.".equals(String.valueOf(Shadows.shadowOf(latestDialog()).getMessage())));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the new customer is signed in
        host.until(() -> Session.isUserLoggedIn(activity) && LibraryHost.screen(activity) instanceof ShowPurchaseFragment);
        // The session's user is the e-mail that was just registered.
        assertEquals("neu@shop.transit.example", Session.getCurrentUser(activity));
    }

    @Test
    public void infoScreenShowsThePersonalDataAndLogsOut() throws Exception {
        // Signed in through Session before opening, so the info screen starts out with the
        // customer's entries.
        Session.login(RuntimeEnvironment.getApplication(), ShopStandIn.TEST_USER, ShopStandIn.TEST_PASSWORD, true);
        // the shop whose info screen has the customer's entries
        BackendManager.saveActiveBackend(RuntimeEnvironment.getApplication(), BackendManager.getBackends().get(1));
        open();
        Shadows.shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        awaitScreen(InfoGroupInfoFragment.class);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_information);
        // Child (0, 0) is the logout entry, compared with the localised string.
        assertEquals(activity.getString(R.string.logout), ((InfoChild) list.getExpandableListAdapter().getChild(0, 0)).getName(activity));
        // Group 1, child 1 opens the customer data form, whose first field shows the test user's
        // e-mail.
        LibraryHost.tapChild(list, 1, 1);
        awaitScreen(CustomerDataFragment.class);
        host.until(() -> LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).size() == 4);
        LayoutFieldView email = LibraryHost.views(LibraryHost.screen(activity).getView(), LayoutFieldView.class).get(0);
        // The value may sit in any TextView inside the field, so all of them are searched.
        assertTrue(LibraryHost.views(email, TextView.class).stream().anyMatch(v -> ShopStandIn.TEST_USER.contentEquals(v.getText())));

        // Pops the information back stack to return to the info screen, whose list is then read
        // anew.
        activity.getEosFragmentManager().popBackStack(EosFragmentManager.KEY_INFORMATION);
        awaitScreen(InfoGroupInfoFragment.class);
        ExpandableListView shown = (ExpandableListView) activity.findViewById(R.id.list_information);
        // Tapping the logout entry ends the session and shows the logout message.
        LibraryHost.tapChild(shown, 0, 0);
        host.until(() -> !Session.isUserLoggedIn(activity) && latestDialog() != null && latestDialog().isShowing()
                && activity.getString(R.string.logout_msg).equals(String.valueOf(Shadows.shadowOf(latestDialog()).getMessage())));
        // signed out, the customer's entries are gone: only the backend choice is left
        assertEquals(1, shown.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void servicesScreenOpensItsAppsAndPages() throws Exception {
        // a shop that the host lists beside the built-in ones; its services name apps and web pages
        Application app = RuntimeEnvironment.getApplication();
        // Writes a backends file with one extra shop before loadBackends reads it; the extra shop
        // is listed after the built-in ones, so it is taken as the last backend.
        Files.write(new File(app.getFilesDir(), BackendLoader.BACKENDS_FILE).toPath(),
                ("[{\"name\":\"Wien\",\"vu_role\":\"WL\",\"protocol\":\"http://\",\"host\":\"shop.transit.example\","
                + "\"htaccess\":[{\"realm\":\"Shop\",\"username\":\"wl\",\"password\":\"secret\"}]}]").getBytes("UTF-8"));
        BackendLoader.loadBackends(app);
        BackendManager.saveActiveBackend(app, BackendManager.getBackends().get(BackendManager.getBackendCount() - 1));
        open();
        Shadows.shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_services);
        awaitScreen(InfoGroupServiceFragment.class);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_information);
        // Three groups: child 0 of group 0 opens a store page through a view intent, and child 0
        // of group 2 opens a web page inside the library.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        LibraryHost.tapChild(list, 0, 0);
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));

        LibraryHost.tapChild(list, 2, 0);
        awaitScreen(ViewInformationFragment.class);
        WebView page = LibraryHost.views(LibraryHost.screen(activity).getView(), WebView.class).get(0);
        // The page loads asynchronously, so the wait ends at the first loaded URL.
        host.until(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("http://"));

        // a page's login gets the shop's credentials only from the shop's own host
        final List<String> answers = new ArrayList<String>();
        // Records each answer instead of acting on it, so the two outcomes can be compared in
        // order.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username);
            }

            @Override
            public void cancel() {
                answers.add("cancelled");
            }
        };
        // The request from the shop's own host and realm gets proceed with the configured user,
        // while the one from another host is cancelled, giving the two answers in this order.
        Shadows.shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, handler, "shop.transit.example", "Shop");
        Shadows.shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, handler, "www2.transit.example", "Shop");
        assertEquals(Arrays.asList("wl", "cancelled"), answers);
    }
}
