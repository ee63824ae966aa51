/*
 * Builds an expandable list screen of info groups inside a RenteroActivity. Subclasses supply the
 * groups and the action bar setup, and onCreateView wraps the groups in an InfoGroupAdapter, adds
 * a version footer and registers this fragment as the child-click listener. A tapped child's
 * onAction receives this fragment, which lets children call back into loginUser or logoutUser.
 * After a login or logout the adapter picks its group set again and every group is expanded. The
 * purchase and price request singletons are saved while the fragment is visible and are copied
 * back when the view is recreated.
 */
package de.rendavia.mticket.information;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.google.gson.JsonParser;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosExpandableListView;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.information.child.InfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rentero.mobile.android.mvv.R;

import java.util.HashMap;
import java.util.List;

public abstract class BaseInfoGroupFragment extends Fragment implements ExpandableListView.OnChildClickListener, LoginInfoChild.LoginInfoChildListener {

    public static final String TAG = BaseInfoGroupFragment.class.getSimpleName();

    /**
     * Read once when the instance is created, from whichever backend is active at that moment;
     * subclasses pass it to their structure helpers in getInfoGroups.
     */
    protected String vu_role = BackendManager.getActiveBackend().getVuRole();

    protected RenteroActivity mActivity;
    /**
     * Kept so onDestroy can cancel a logout that is still running; each logoutUser call replaces
     * it.
     */
    protected LogoutTask mLogoutTask;

    protected NavigationViewController mNavigationController;
    protected EosFragmentManager mFragmentManager;
    protected InfoGroupAdapter mAdapter;
    private EosExpandableListView mListView;

    // returns the data to display in the list
    protected abstract List<InfoGroup> getInfoGroups();

    // setup the action bar
    protected abstract void setNavigation();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Any other activity type fails at once, because view setup and logout need the navigation
        // controller and fragment manager that RenteroActivity provides.
        if (activity instanceof RenteroActivity)
        {
            mActivity = (RenteroActivity) activity;
        }
        else
        {
            throw new RuntimeException("Activity must be of Type " + RenteroActivity.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Purchase state is restored before the groups are built, so the singletons are filled
        // again after a configuration change or a recreation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        mNavigationController = mActivity.getNavigationController();
        // Clears any progress indicator that is still running, for example one started by a logout
        // task.
        mNavigationController.triggerProgressBar(false);

        mFragmentManager = mActivity.getEosFragmentManager();

        // getInfoGroups runs once per view creation; the adapter keeps this full list and also
        // derives a logged-out subset from it.
        List<InfoGroup> groups = getInfoGroups();
        mAdapter = new InfoGroupAdapter(mActivity, groups);

        View v = inflater.inflate(R.layout.fragment_list_information, container, false);
        mListView = (EosExpandableListView) v.findViewById(R.id.list_information);
        // Called before setAdapter; on older Android versions a ListView only accepts footers
        // added before its adapter is set.
        addFooter();

        mListView.setOnChildClickListener(this);
        mListView.setAdapter(mAdapter);

        setNavigation();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Expands every group on each resume, so any group the user collapsed opens again on
        // return.
        expandAllGroups();
    }

    protected void expandAllGroups() {
        // Uses the adapter's current count, so after checkCurrentInfoGroups switches sets only the
        // groups now shown are expanded.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }
    }

    /**
     * Adds the "footer" to the expandable list view. Displays the appname,
     * version and build timestamp when clicked several times.
     */
    private void addFooter()
    {
        View footer = View.inflate(mActivity, R.layout.fragment_list_information_footer, null);
        final Button butVersion = (Button) footer.findViewById(R.id.rentero_footer_app_version);

        final String mHostAppName = Helper.getHostAppName(getActivity());
        final String mHostAppVersion = Helper.getHostAppVersionName(getActivity());

        final String mTicketAppName = Helper.getMobileTicketAppName(getActivity());
        final String mTicketVersion = Helper.getMobileTicketVersionName(getActivity());

        butVersion.setText(mHostAppName + " " + mHostAppVersion);
        butVersion.setOnClickListener(new View.OnClickListener() {
            // Selects the text the next click shows. It starts at 1, so the first click moves from
            // the host version set above to the ticket app version. After case 4 it resets to 0,
            // which falls to the default branch and shows the host version again, giving a cycle
            // of five texts.
            int click_count = 1;

            @Override
            public void onClick(View v)
            {
                switch (click_count)
                {
                    case 1:
                        butVersion.setText(mTicketAppName + " " + mTicketVersion);
                        break;
                    case 2:
                        butVersion.setText("Build Timestamp 2013-12-13 12:01");
                        break;
                    case 3:
                        butVersion.setText("Revision mTicket 46482");
                        break;
                    case 4:
                        butVersion.setText("Revision TicketKauf 46476");
                        break;
                    default:
                        butVersion.setText(mHostAppName + " " + mHostAppVersion);
                }
                if (click_count < 4)
                    click_count++;
                else
                    click_count = 0;
            }
        });
        // Passing false makes the footer non-selectable, so the list does not treat it as a
        // clickable item; only the button's own listener reacts.
        mListView.addFooterView(footer, null, false);
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the adapter and
        // dialog are not touched after the fragment is destroyed.
        if (mLogoutTask != null) {
            mLogoutTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The positions index into whichever group set the adapter currently shows, so the child
        // is the row that was actually displayed.
        InfoChild child = mAdapter.getChild(groupPosition, childPosition);
        child.onAction(this);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // insert data about the purchase from the backend into a bundle
        if (this.isVisible()) {
            ProductPurchaseRequestBody body1 = ProductPurchaseRequestBody.getInstance();
            ProductPriceRequestBody body2 = ProductPriceRequestBody.getInstance();
            outState.putParcelable(ProductPurchaseRequestBody.TAG, body1);
            outState.putParcelable(ProductPriceRequestBody.TAG, body2);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the saved request bodies back into their singletons; each part is restored only when
     * its key is present, so a bundle saved while the fragment was hidden leaves the singletons as
     * they are.
     */
    public void restoreState(Bundle savedInstanceState) {
        // get data about the purchase and put it back into the singleton for the purchase
        if (savedInstanceState.containsKey(ProductPriceRequestBody.TAG)) {
            String body = ((ProductPriceRequestBody) savedInstanceState.getParcelable(ProductPriceRequestBody.TAG)).getBodyAsString();
            double price = ((ProductPriceRequestBody) savedInstanceState.getParcelable(ProductPriceRequestBody.TAG)).getPrice();
            // A null body or a price of zero or less is skipped, and the singleton keeps its
            // current value; the body string is parsed back into a JSON object.
            if (body != null)
                ProductPriceRequestBody.getInstance().setBody((new JsonParser()).parse(body).getAsJsonObject());
            if (price > 0)
                ProductPriceRequestBody.getInstance().setPrice(price);
        }

        if (savedInstanceState.containsKey(ProductPurchaseRequestBody.TAG)) {
            HashMap<String, String> customer_consent = ((ProductPurchaseRequestBody) savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG))
                    .getCostumterConsentFields();
            HashMap<String, String> payment = ((ProductPurchaseRequestBody) savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG))
                    .getPaymentFields();
            // Unlike the price values, the consent and payment maps are set without any null
            // check.
            ProductPurchaseRequestBody.getInstance().setCustomerConsentFields(customer_consent);
            ProductPurchaseRequestBody.getInstance().setPaymentFields(payment);
        }
    }

    @Override
    public void loginUser() {
        // The group set is refreshed right after the login transaction starts, using whatever
        // login state the session reports at that moment.
        mFragmentManager.performFragmentTransaction(new LoginFragment(), null, true, EosFragmentManager.KEY_LOGIN);
        // redraw groups and expand them
        mAdapter.checkCurrentInfoGroups();
        expandAllGroups();
    }

    @Override
    public void logoutUser() {
        // A new task is created on every call because an AsyncTask instance can only be executed
        // once.
        mLogoutTask = new LogoutTask();
        mLogoutTask.execute();
    }

    /**
     * An inner class, so its callbacks can reach the fragment's controllers and adapter;
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // setup the action bar
            mNavigationController.triggerProgressBar(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs the session logout off the UI thread.
            Session.logout(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // setup the action bar
            mNavigationController.triggerProgressBar(false);

            // The dialog is shown and the groups are refreshed straight away; only the positive
            // button clears the fragment stack and opens a new information fragment.
            CustomErrorDialog dialog = new CustomErrorDialog(mActivity, mActivity.getString(R.string.logout_success),
                    mActivity.getString(R.string.logout_msg));
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mFragmentManager.removeFragments();
                            mFragmentManager.performFragmentTransaction(new InfoGroupInfoFragment(), null, true, EosFragmentManager.KEY_INFORMATION);
                            break;
                    }
                }
            });
            dialog.show();

            // redraw groups and expand them
            mAdapter.checkCurrentInfoGroups();
            expandAllGroups();
        }
    }

}
