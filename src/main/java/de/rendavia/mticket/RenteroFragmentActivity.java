package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.exceptionhandler.eosDirectHTTPExceptionHandler;
import de.rendavia.ticketkauf.exceptionhandler.eosExceptionHandlerComposite;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rentero.mobile.android.mvv.R;

/**
 * BaseActivity for "Rentero"
 * 
 * contains Fragment management and getting the RenteroMobileServiceConnectionHelper
 * 
 */
public abstract class RenteroFragmentActivity extends FragmentActivity
        implements EosInterfaces.OnProductValidityInfoAvailableListener,
        EosInterfaces.OnUserAuthentificationRequiredListener,
        EosInterfaces.OnUserAuthentificationConfirmationRequiredListener,
        EosInterfaces.OnProductPurchaseInfoAvailableListener,
        EosInterfaces.OnErrorOccuredListener {

    protected RenteroMobileServiceConnectionHelper mServiceHelper;

    protected EosFragmentManager mFragmentManager;

    protected NavigationViewController mNavigationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default uncaught exception handler. Every onCreate of any
        // subclass installs a new composite, and the last one installed wins.
        setExceptionHandler();

        RenteroLibrary.init(getApplicationContext());

        // Restores the flag after recreation. The system brings back the fragments itself, so the
        // next transaction must replace the restored fragment rather than add a second one into
        // the container.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("initialFragmentAlreadyAdded")) {
            initialFragmentAlreadyAdded = savedInstanceState.getBoolean("initialFragmentAlreadyAdded");
        }

        // Window features must be requested before setContentView; requesting one after content is
        // set throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.rentero_activity);

        // init connection helper
        mServiceHelper = RenteroMobileServiceConnectionHelper
                .getInstance(getApplicationContext());
        // These callbacks go to this activity until something sets them again on the same helper.
        mServiceHelper.setOnErrorOccuredListener(this);
        mServiceHelper.setOnUserAuthentificationRequiredListener(this);
        mServiceHelper.setOnUserAuthentificationConfirmationRequiredListener(this);

        mServiceHelper.setOnProductPurchaseInfoAvailableListener(this);

        // get FragmentManager of the eos Fragment Activity
        mFragmentManager = new EosFragmentManager(this, getSupportFragmentManager(),
                R.id.rentero_fragment_container);

        mNavigationController = new NavigationViewController(this);
    }

   @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so that onCreate of the recreated activity can read it back.
        outState.putBoolean("initialFragmentAlreadyAdded", initialFragmentAlreadyAdded);
        super.onSaveInstanceState(outState);
    }

    private void setExceptionHandler() {
        eosExceptionHandlerComposite exceptionHandlerComposite = new eosExceptionHandlerComposite();
        exceptionHandlerComposite.addExceptionListener(new eosDirectHTTPExceptionHandler(getApplicationContext()));
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandlerComposite);
    }

    /**
     * Becomes true once a fragment went into the container. It is kept across recreation through
     * the saved instance state.
     */
    private boolean initialFragmentAlreadyAdded = false;

    /**
     * checks whether there is already a fragment instance
     * 
     * @param fragment
     *            The fragment to be used
     * @param args
     *            The arguments for the fragment
     * @param addToBackStack
     *            true if backstack should be used
     * @param tag
     *            The tag surpplied to android
     */
    public void performFragmentTransaction(Fragment fragment, Bundle args,
            boolean addToBackStack, String tag) {

        // switch ticket fragment
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // setArguments throws if the fragment is already attached, so pass a fresh instance. A
        // null args leaves it without arguments.
        fragment.setArguments(args);

        // Only the very first fragment is added, and addToBackStack is ignored for it. Back from
        // that fragment therefore leaves the activity instead of showing an empty container.
        if (initialFragmentAlreadyAdded) {

            fragmentTransaction.replace(R.id.rentero_fragment_container, fragment, tag);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }

        } else {

            fragmentTransaction.add(R.id.rentero_fragment_container, fragment, tag);
            initialFragmentAlreadyAdded = true;
        }
        // commit() throws if called after onSaveInstanceState.
        fragmentTransaction.commit();
    }


    /**
     * Removes the Fragments from the backstack so that there is only one instance
     */
    public void removeFragments() {

        // Popping the first entry inclusively empties the whole back stack; with no entries
        // nothing happens. The pop is queued, not run at once.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            int rootFragment = getSupportFragmentManager().getBackStackEntryAt(0).getId();
            // Clear the backstack
            getSupportFragmentManager().popBackStack(rootFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Opens the fragment and clears the current fragments from the backstack
     * 
     * @param fragment
     *            The fragment to be used
     * @param args
     *            The arguments for the fragment
     * @param addToBackStack
     *            true if backstack should be used
     * @param tag
     *            The tag surpplied to android
     */
    public void forwardToFragment(Fragment fragment, Bundle args, boolean addToBackStack,
            String tag) {

        // The queued pop runs before the new transaction, so the new fragment starts on an empty
        // back stack.
        removeFragments();
        performFragmentTransaction(fragment, args, addToBackStack, tag);
    }
}
