/*
 * Shows the user's purchased tickets in tabs under a headline whose button opens the product list.
 * onCreate starts the ticket sync with a result receiver that is also handed to TabManager.
 * onCreateView restores the last active tab from preferences, and onDestroyView saves it again.
 * DataChangedTask waits briefly off the UI thread and then tells the tab manager its data changed.
 * It runs on view creation, resume and configuration change. onDestroy detaches the receiver's
 * callback.
 */
package de.rendavia.mticket.showpurchases;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.view.NavigationViewController;
import de.rentero.mobile.android.mvv.R;

public class ShowPurchaseFragment extends Fragment {

    public static final String TAG = ShowPurchaseFragment.class.getSimpleName();

    private RenteroActivity mActivity;
    private EosFragmentManager mFragmentManager;

    private LinearLayout mRootView;
    private ServiceResultReceiver mResultReceiver;

    private TabHost mTabHost;
    private TabManager mTabManager;
    private NavigationViewController mNavigationController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time for any other host, because onCreateView reads the navigation
        // controller and fragment manager from RenteroActivity.
        if (!(activity instanceof RenteroActivity)) {
            throw new RuntimeException("Activity must be of Type " + RenteroActivity.class.getSimpleName());
        }
        mActivity = (RenteroActivity) activity;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The Handler is created on the thread running onCreate, which is the main thread, so
        // results posted through it arrive there.
        mResultReceiver = new ServiceResultReceiver(new Handler());
        // Uses the application context; when the user is logged out no sync starts and the session
        // is logged out.
        TicketSyncService.startIfUserIsLoggedIn(this.getActivity().getApplicationContext(), mResultReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Relies on onAttach having stored mActivity.
        mNavigationController = mActivity.getNavigationController();
        mFragmentManager = mActivity.getEosFragmentManager();

        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_show_purchases, container, false);

        // Falls back to the current-tickets tab when no tab has been saved.
        String initialTab = Preferences.readString(this.getActivity(), Preferences.PrefLabel.LAST_ACTIVE_TAB, mActivity.getString(R.string.tab_name_current));
        mTabHost = (TabHost) mRootView.findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before tabs are added when the host is found by findViewById,
        // so it precedes creating TabManager.
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, mResultReceiver, initialTab);

        // Notify the tab adapter after a short delay
        new DataChangedTask().execute();


        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because it uses the navigation controller and fragment manager fetched in
        // onCreateView.
        setNavigation();
    }

    private void setNavigation() {
        mNavigationController.setHeadline(R.string.headline_purchases);
        mNavigationController.updateButton(getString(R.string.header_button_buy_start), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFragmentManager.performFragmentTransaction(
                        new ProductListFragment(), null, true,
                        EosFragmentManager.KEY_PRODUCTLIST);
            }
        });
        mNavigationController.enableButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        new DataChangedTask().execute();
    }

    @Override
    public void onDestroyView() {
        // Stores the visible tab so the next onCreateView reopens it.
        Preferences.saveString(getActivity(), Preferences.PrefLabel.LAST_ACTIVE_TAB, mTabHost.getCurrentTabTag());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mResultReceiver != null) {
            // Clears the receiver's callback so results arriving after this point are not passed
            // to this destroyed fragment.
            mResultReceiver.setReceiver(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new DataChangedTask().execute();
    }

    /**
     * The sleep runs in doInBackground and the adapter is notified in onPostExecute, which
     * AsyncTask runs on the UI thread.
     */
    private class DataChangedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... urls) {
            // short delay before notifying the tab adapter
            try {
                // An interrupt only prints the stack trace; the notification still follows.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Needs mTabManager, which onCreateView creates before the first task starts.
            mTabManager.notifyAdapterDataChanged();
            super.onPostExecute(result);
        }
    }

}
