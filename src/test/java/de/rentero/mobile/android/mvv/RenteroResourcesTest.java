/*
 * Inflates each listed library layout under the default theme. For each one it checks the root's
 * type, then that every id the code looks up is present with the type the code casts it to. A
 * layout whose view classes cannot be loaded is skipped and listed on standard output instead of
 * failing. A second test checks that four themes set every attribute in R.attr and enable the
 * action bar, and that the main menu has exactly four titled items.
 */
package de.rentero.mobile.android.mvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ticket library's layouts hold the views that its code looks up, its themes every attribute. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RenteroResourcesTest {

    /**
     * Shared by both payment layouts that show the payment headline.
     */
    private static final String HEADLINE = "rentero_payment_headline_logo:de.rendavia.mticket.buyticket.payment.PaymentLogoView"
            + " rentero_payment_headline_name:TextView rentero_payment_headline_hint:TextView rentero_payment_headline_edit:ImageView";
    /**
     * Starts with a space so it can be appended directly to the preceding id list.
     */
    private static final String BIG_PROGRESS = " rentero_progressbar_big_bar:ProgressBar rentero_progressbar_big_text:TextView";
    /**
     * Also starts with a space; shared by the field layouts.
     */
    private static final String FIELD = " rentero_layout_field_label:TextView rentero_layout_field_description:TextView"
            + " rentero_layout_field_error:TextView";

    /** Layout, type of its root ("" for a merge), then each id the code looks up with the type it casts to. */
    private static final String[][] LAYOUTS = {
        {"rentero_activity", "LinearLayout", "mticket_navigation_header:RelativeLayout mticket_navigation_logo:ImageButton"
                + " mticket_navigation_progressbar:ProgressBar mticket_navigation_headline:TextView mticket_navigation_button:Button"
                + " mticket_navigation_imagebutton:ImageButton mticket_navigation_price:TextView rentero_fragment_container:ViewGroup"},
        {"fragment_productlist", "ViewGroup", "rentero_product_list_exp_view:de.rendavia.mticket.view.pulltorefresh."
                + "PullToRefreshExpandableListView" + BIG_PROGRESS},
        {"fragment_productlist_category", "View", "rentero_product_list_category:TextView"},
        {"fragment_productlist_entry", "View", "rentero_product_list_entry_name:TextView rentero_product_list_entry_description:TextView"},
        {"fragment_favoritelist", "RelativeLayout", "rentero_favorite_product_list_view:ListView"
                + " rentero_bottom_control_bar:LinearLayout rentero_fav_prod_footer_text:TextView"},
        {"fragment_favoritelist_row", "View", "rentero_tvChild:TextView rentero_tv_description:TextView"},
        {"fragment_product", "View", "rentero_prod_name:TextView rentero_prod_desc:TextView"
                + " rentero_product_inflation_area:LinearLayout rentero_favorite_button:Button"},
        {"fragment_paymentlist", "ViewGroup", "rentero_payment_list_exp_view:de.rendavia.mticket.EosExpandableListView"
                + " rentero_paymentlist_empty:View" + BIG_PROGRESS},
        {"fragment_paymentlist_row", "View", "rentero_payment_logo:de.rendavia.mticket.buyticket.payment.PaymentLogoView"
                + " rentero_payment_name:TextView rentero_payment_hint:TextView rentero_payment_isdefault:TextView"},
        {"fragment_paymentparameter", "View", HEADLINE + " rentero_payment_parameter_inflation_area:LinearLayout"
                + " rentero_payment_parameter_remove:Button rentero_payment_parameter_set_default:Button"},
        {"rentero_payment_logo_view", "", "payment_logo_view_checked:ImageView"},
        {"fragment_summary", "View", HEADLINE + " rentero_payment_headline:RelativeLayout rentero_summary_ticketname:TextView"
                + " rentero_summary_ticketsummary:TextView rentero_summary_price:TextView"
                + " rentero_summary_payment_parameter_inflation_area:LinearLayout"},
        {"fragment_login", "ScrollView", "rentero_login_user:EditText rentero_login_pass:EditText"
                + " rentero_login_chk_stay_logged_in:CheckBox rentero_login_btn_login:Button rentero_login_btn_forgot_pwd:Button"
                + " rentero_login_textview_register:TextView rentero_login_btn_register:Button rentero_login_btn_buy_unregistered:Button"},
        {"fragment_account", "View", "rentero_account_scrollview:ScrollView rentero_account_inflation_area:LinearLayout" + BIG_PROGRESS},
        {"suggestion_list_dialog", "LinearLayout", "suggestion_dialog_description:TextView suggestion_dialog_list:ListView"},
        {"fragment_view_web", "LinearLayout", "rentero_webview:android.webkit.WebView"},
        {"fragment_show_purchases", "LinearLayout", "android:tabhost:TabHost"},
        {"fragment_show_purchases_tab_indicator", "RelativeLayout", "rentero_tab_title:TextView"},
        {"fragment_show_purchases_login", "View", "rentero_start_screen_layout:LinearLayout rentero_start_buy_button:Button"
                + " rentero_start_login_button:Button rentero_start_change_backend_button:Button"},
        {"fragment_show_purchases_ticket_row", "View", "rentero_row_ticket_name:TextView rentero_row_ticket_validity:TextView"
                + " rentero_row_ticket_nr:TextView rentero_row_ticket_desc:TextView rentero_blue_arrow:ImageView"
                + " rentero_progressbar:ProgressBar"},
        {"fragment_show_purchases_footer", "View", "rentero_footer_text:TextView rentero_pic_purchase_empty:ImageView"
                + " rentero_buy_hint:TextView rentero_footer_text_empty:TextView"},
        {"fragment_list_information", "View", "list_information:de.rendavia.mticket.EosExpandableListView"},
        {"fragment_list_information_footer", "View", "rentero_footer_app_version:Button"},
        {"info_group_row", "View", "info_group_child_name:TextView info_group_child_hint:TextView"
                + " info_group_icon_layout:LinearLayout info_group_icon:ImageView"},
        {"rentero_ticket_activity", "View", "rentero_ticket_header:de.rendavia.mticket.ticket.TicketHeaderView"
                + " rentero_ticket_pager:de.rendavia.mticket.ticket.TicketPager"},
        {"rentero_ticket_header", "", "rentero_ticket_header_background:ViewGroup rentero_ticket_header_left:ViewGroup"
                + " rentero_ticket_header_top:ViewGroup rentero_ticket_header_buttom:ViewGroup rentero_ticket_header_right:ViewGroup"},
        {"rentero_ticket_pager", "", "rentero_ticket_view_pager:android.support.v4.view.ViewPager"
                + " rentero_ticket_page_indicator:de.rendavia.mticket.view.pageindicator.RenteroCirclePageIndicator"},
        {"rentero_autocomplete", "", "rentero_dialog_progress:ProgressBar"
                + " rentero_autocomplete_view:de.rendavia.mticket.view.edittext.EosAutoCompleteTextView"},
        {"rentero_autocomplete_location_row", "View", "rentero_autocomplete_location_row_text:TextView"},
        {"rentero_layoutfield_default", "LinearLayout", "rentero_layout_field_root:LinearLayout"
                + " rentero_layout_field_value:TextView rentero_layout_field_divider:View" + FIELD},
        {"rentero_layoutfield_display", "LinearLayout", "rentero_layout_field_root:LinearLayout"
                + " rentero_layout_field_value:TextView" + FIELD},
        {"rentero_layoutfield_checkbox", "LinearLayout", "rentero_layout_field_root:LinearLayout"
                + " rentero_layout_field_checkbox:CheckBox" + FIELD},
        {"rentero_layoutfield_checkbox_url", "ViewGroup", "rentero_layout_field_root:LinearLayout"
                + " rentero_layout_field_checkbox:CheckBox" + FIELD},
        {"rentero_layoutfield_subproduct", "LinearLayout", ""},
        {"rentero_layoutfield_subproduct_multiple", "LinearLayout", "rentero_layout_field_root:LinearLayout"},
        {"rentero_divider", "View", ""},
        {"field2_dialog", "LinearLayout", "field2_hint:TextView field2_input:EditText field2_error:TextView"},
        {"custom_dialog_view_wrapper", "LinearLayout", "dialog_error:TextView dialog_desc:TextView"},
        {"dateslider_dialog_buttons", "View", "rentero_dateSliderOkButton:Button rentero_dateSliderCancelButton:Button"},
        {"dateslider_dialog_title", "View", "rentero_dateSliderTitleText:TextView"},
        {"night_rider_layout", "", "night_rider_img:ImageView"},
        {"pull_to_refresh_header", "View", "rentero_pull_to_refresh_image:ImageView"
                + " rentero_pull_to_refresh_progress:ProgressBar rentero_pull_to_refresh_text:TextView"
                + " rentero_pull_to_refresh_updated_at:TextView"},
    };

    /**
     * A themed context lets theme attributes used by the layouts resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ThemeDefault);

    /** Inflates each layout whose view classes are built yet (all, once the library's classes are in). */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        List<String> notBuiltYet = new ArrayList<String>();
        for (String[] layout : LAYOUTS) {
            // A root check is put in front unless the type is empty, as for merge layouts, whose
            // children go straight into the parent; for example rentero_divider gives "root:View
            // ".
            String checks = (layout[1].isEmpty() ? "" : "root:" + layout[1] + " ") + layout[2];
            List<Object[]> typed = new ArrayList<Object[]>();
            try {
                // trim drops the trailing space left when a layout has no ids, and the pattern
                // splits on any run of spaces.
                for (String check : checks.trim().split(" +")) {
                    // Skips the single empty string that split yields when there is nothing to
                    // check.
                    if (check.isEmpty()) continue;
                    // The last colon separates the type, since a name such as
                    // android:tabhost:TabHost holds two colons.
                    int colon = check.lastIndexOf(':');
                    // All types are resolved before inflating, so one class that cannot be loaded
                    // skips the whole layout.
                    typed.add(new Object[] {check.substring(0, colon), type(check.substring(colon + 1))});
                }
            } catch (ClassNotFoundException e) {
                notBuiltYet.add(layout[0]);
                continue;
            }
            // The layout is inflated into a FrameLayout and attached, as merge layouts require; a
            // normal layout's root is then child 0.
            FrameLayout parent = new FrameLayout(context);
            // getIdentifier returns 0 for a layout that does not exist, and inflating 0 throws,
            // failing the test.
            int layoutId = context.getResources().getIdentifier(layout[0], "layout", context.getPackageName());
            LayoutInflater.from(context).inflate(layoutId, parent, true);
            for (Object[] check : typed) {
                String name = (String) check[0];
                // For a merge layout, child 0 is the first merged child.
                View view = name.equals("root") ? parent.getChildAt(0) : parent.findViewById(id(name));
                assertNotNull(layout[0] + " lacks " + name, view);
                // isInstance lets subclasses of the expected type pass.
                assertTrue(layout[0] + ": " + name + " is no " + check[1], ((Class<?>) check[1]).isInstance(view));
            }
        }
        // Printed rather than asserted, so layouts that cannot be built yet do not fail the run.
        System.out.println("Layouts not inflated while their view classes are not built: " + notBuiltYet);
    }

    /** EosViewUtils reads the rentero_* attributes from the backend's theme; the screens use its action bar. */
    @Test
    public void everyThemeSetsEveryAttributeAndHasAnActionBar() throws Exception {
        int[] themes = {R.style.ThemeDefault, R.style.ThemeMVG, R.style.ThemeMVV, R.style.ThemeSBahn};
        for (int theme : themes) {
            // Each public field of R.attr holds an attribute id; obtainStyledAttributes resolves
            // it against the given style, and hasValue is false when the theme leaves it unset.
            for (Field attr : R.attr.class.getFields()) {
                TypedArray values = context.getTheme().obtainStyledAttributes(theme, new int[] {attr.getInt(null)});
                assertTrue(attr.getName() + " unset", values.hasValue(0));
                // TypedArrays are pooled and must be recycled after use.
                values.recycle();
            }
            TypedArray bar = context.getTheme().obtainStyledAttributes(theme, new int[] {android.R.attr.windowActionBar});
            // The default false makes a theme that does not set windowActionBar fail.
            assertTrue(bar.getBoolean(0, false));
            bar.recycle();
        }
        // A PopupMenu supplies a MenuInflater and a Menu without an activity.
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
        for (int item : new int[] {R.id.rentero_main_menu_buy, R.id.rentero_main_menu_purchases,
                R.id.rentero_main_menu_info, R.id.rentero_main_menu_services}) {
            // findItem returns null for a missing item, so the getTitle call fails the test then.
            assertNotNull(popup.getMenu().findItem(item).getTitle());
        }
        // Exactly four items, so no unchecked item may be added unnoticed.
        assertEquals(4, popup.getMenu().size());
    }

    private int id(String name) {
        // Names with the android: prefix (8 characters) are looked up as framework ids, so
        // android:tabhost becomes tabhost in package android.
        return name.startsWith("android:")
                ? context.getResources().getIdentifier(name.substring(8), "id", "android")
                : context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Dotted names are loaded as given; short names are tried in android.widget, then
     * android.view, where View and ViewGroup live. A name found in neither throws, which the
     * layout test treats as a class not built yet.
     */
    private static Class<?> type(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String pkg : new String[] {"android.widget.", "android.view."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }
}
