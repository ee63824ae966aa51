package de.rendavia.mticket;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.FavoriteProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.information.InfoGroupServiceFragment;
import de.rendavia.mticket.showpurchases.ShowPurchaseFragment;

/**
 * Wrapper functionality for interface functions like FragmentManager and FragmentTransaction.
 * ONLY USE THIS CLASS INSTEAD OF FragmentManager
 */
public class EosFragmentManager {

    private static final String TAG = EosFragmentManager.class.getSimpleName();

    public static final int ACTION_REPLACE = 0;
    public static final int ACTION_POPBACKSTACK = 1;
    public static final int ACTION_REMOVE = 2;

    /**
     * Each key is the fragment class's TAG. It serves both as the fragment tag and as the back
     * stack entry name, which the lookups and named pops rely on.
     */
    public static final String KEY_PRODUCT = ProductFragment.TAG;
    public static final String KEY_PURCHASES = ShowPurchaseFragment.TAG;
    public static final String KEY_LOGIN = LoginFragment.TAG;
    public static final String KEY_INFORMATION = InfoGroupInfoFragment.TAG;
    public static final String KEY_SERVICES = InfoGroupServiceFragment.TAG;
    public static final String KEY_WEBVIEW = BaseWebFragment.TAG;
    public static final String KEY_REGISTER = CustomerDataFragment.TAG;
    public static final String KEY_PRODUCTLIST = ProductListFragment.TAG;
    public static final String KEY_FAVORITE_PRODUCTLIST = FavoriteProductListFragment.TAG;
    public static final String KEY_PAYMENT_PARAMETER = PaymentParameterFragment.TAG;
    public static final String KEY_PAYMENTLIST = PaymentListFragment.TAG;
    public static final String KEY_SUMMARY = SummaryFragment.TAG;

    private FragmentManager mFragmentManager;

    /**
     * While true, the activity has saved its state and a commit would throw. Replace and pop
     * requests are then stored in mFailedTransaction instead of being committed.
     */
    private boolean activityInstanceStateSaved = false;
    /**
     * Holds at most one pending action; a later request overwrites an earlier one.
     */
    private EosFragmentTransaction mFailedTransaction;
    private Context mContext;
    private int mContainerId;
    /**
     * Set by the first addFragment and never reset, so every later showFragment call replaces.
     */
    private boolean initialFragmentadded = false;

    public EosFragmentManager(Context context, FragmentManager fragmentManager, int fragmentContainerId) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mContainerId = fragmentContainerId;
    }

    /**
     * Add or replace fragment. Checks if fragment is initial fragment and
     * calls the appropriate fragment method
     */
    public void showFragment(Fragment fragment, Bundle arguments, boolean addToBackStack, String tag) {
        // If already a fragment is shown, replace it, otherwise add a fragment.
        if (initialFragmentadded) {
            performFragmentTransaction(fragment, arguments, addToBackStack, tag);
        } else {
            addFragment(fragment, arguments, tag);
        }
    }

    /**
     * Add the given fragment to container (initial fragment)
     */
    public void addFragment(Fragment fragment, Bundle args, String tag) {

        // The initial fragment is not put on the back stack. Popping every entry therefore returns
        // to it.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        fragment.setArguments(args);
        fragmentTransaction.add(mContainerId, fragment, tag);
        fragmentTransaction.commit();

        initialFragmentadded = true;
    }

    /**
     * performs a fragment transaction:
     * Basically it performs a replace fragment transaction,
     * intermediately saving arguments and addToBackStack boolean
     * useful for moving to a different fragment
     *
     * @param fragment requested fragment
     * @param tag      fragment tag
     */
    public void performFragmentTransaction(Fragment fragment, Fragment targetFragment, int requestCode, Bundle args, boolean addToBackStack, String tag) {
        // The pending record keeps only the fragment, args, back stack flag and tag. The target
        // fragment and request code are therefore set on the fragment before it is stored.
        if (!activityInstanceStateSaved) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            // With null args, any arguments already set on the fragment are kept.
            if (args != null) {
                fragment.setArguments(args);
            }
            fragmentTransaction.replace(mContainerId, fragment, tag);
            if (addToBackStack) {
                // The back stack entry is named after the tag. popBackStack(tag),
                // getTagOfCurrentFragment and the login skip all depend on this name.
                fragmentTransaction.addToBackStack(tag);
            }
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, requestCode);
            }
            fragmentTransaction.commit();
        } else {
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, requestCode);
            }
            mFailedTransaction = new EosFragmentTransaction(fragment, addToBackStack, tag, args, EosFragmentTransaction.ACTION_REPLACE);
        }
    }

    /**
     * performs a fragment transaction:
     * Basically it performs a replace fragment transaction,
     * intermediately saving arguments and addToBackStack boolean
     * useful for moving to a different fragment
     *
     * @param fragment requested fragment
     * @param tag      fragment tag
     */
    public void performFragmentTransaction(Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        performFragmentTransaction(fragment, null, 0, args, addToBackStack, tag);
    }

    /**
     * Get a fragment by tag
     */
    public Fragment getFragment(final String tag) {
        //just wrapping interface function to be able to track down
        //all findFragmentByTag calls
        final Fragment f = mFragmentManager.findFragmentByTag(tag);
        return f;
    }


    /**
     * Can be called and it will find the ProductFragment
     * independent of actual back stack position
     */
    public ProductFragment getProductFragment() {
        Fragment f = getFragment(KEY_PRODUCT);

        // instanceof is false for null, so the method returns null when the tag is absent or
        // belongs to another type.
        if (f != null && f instanceof ProductFragment) {
            f = (ProductFragment) f;
        } else {
            f = null;
        }
        return (ProductFragment) f;
    }

    /**
     * Can be called and it will find the ProductListFragment
     * independent of actual back stack position
     */
    public ProductListFragment getProductListFragment() {
        Fragment f = getFragment(KEY_PRODUCTLIST);

        if (f != null && f instanceof ProductListFragment) {
            f = (ProductListFragment) f;
        } else {
            f = null;
        }
        return (ProductListFragment) f;
    }

    public FavoriteProductListFragment getFavoriteProductListFragment() {
        Fragment f = getFragment(KEY_FAVORITE_PRODUCTLIST);

        if (f != null && f instanceof FavoriteProductListFragment) {
            f = (FavoriteProductListFragment) f;
        } else {
            f = null;
        }
        return (FavoriteProductListFragment) f;
    }

    public PaymentListFragment getPaymentListFragment() {
        Fragment f = getFragment(KEY_PAYMENTLIST);

        if (f != null && f instanceof PaymentListFragment) {
            f = (PaymentListFragment) f;
        } else {
            f = null;
        }
        return (PaymentListFragment) f;
    }

    public PaymentParameterFragment getPaymentParameterFragment() {
        Fragment f = getFragment(KEY_PAYMENT_PARAMETER);

        if (f != null && f instanceof PaymentParameterFragment) {
            f = (PaymentParameterFragment) f;
        } else {
            f = null;
        }
        return (PaymentParameterFragment) f;
    }

    public SummaryFragment getSummaryFragment() {
        Fragment f = getFragment(KEY_SUMMARY);

        if (f != null && f instanceof SummaryFragment) {
            f = (SummaryFragment) f;
        } else {
            f = null;
        }
        return (SummaryFragment) f;
    }

    /**
     * Can be called and it will find the InfoGroupInfoFragment
     * independent of actual back stack position
     */
    public InfoGroupInfoFragment getListInformationFragment() {
        Fragment f = getFragment(KEY_INFORMATION);
        if (f != null && f instanceof InfoGroupInfoFragment) {
            f = (InfoGroupInfoFragment) f;
        } else {
            f = null;
        }
        return (InfoGroupInfoFragment) f;
    }

    /**
     * Can be called and it will find the InfoGroupServiceFragment
     * independent of actual back stack position
     */
    public InfoGroupServiceFragment getListServicesFragment() {
        Fragment f = getFragment(KEY_SERVICES);

        if (f != null && f instanceof InfoGroupServiceFragment) {
            f = (InfoGroupServiceFragment) f;
        } else {
            f = null;
        }
        return (InfoGroupServiceFragment) f;
    }

    /**
     * Marks whether the activity instance state has been saved.
     * While it is saved, transactions are stored and redone later.
     */
    public void setInstanceStateSaved(boolean stateSaved) {
        activityInstanceStateSaved = stateSaved;
    }

    /**
     * Checks if a failed transaction is stored and calls appropriate fragment functions with stored parameters to
     * perform the same action again.
     */
    public void redoLastTransactionIfRequired() {
        // Cleared first so that the replayed call commits instead of being stored again.
        activityInstanceStateSaved = false;
        if (mFailedTransaction != null) {
            switch (mFailedTransaction.getAction()) {
                case EosFragmentTransaction.ACTION_REPLACE:
                    // only if the fragment is not shown yet
                    if (getFragment(mFailedTransaction.getTag()) == null) {
                        performFragmentTransaction(mFailedTransaction.getFragment(), mFailedTransaction.getArgs(), mFailedTransaction.isAddToBackStack(), mFailedTransaction.getTag());
                    }
                    break;
                case EosFragmentTransaction.ACTION_POPBACKSTACK:
                    // only if the fragment exists
                    if (getFragment(mFailedTransaction.getTag()) != null) {
                        // Flag 0 pops down to the named entry and keeps it on top.
                        mFragmentManager.popBackStack(mFailedTransaction.getTag(), 0);
                    }
                    break;
                case EosFragmentTransaction.ACTION_REMOVE:
                    removeFragments();
                    break;
            }
        }

        // Cleared in every case, including when the replay was skipped.
        mFailedTransaction = null;
    }

    /**
     * Remove the fragment (pop the back stack) to the given tag
     */
    public void popBackStack(String fragmentTag) {
        if (!activityInstanceStateSaved) {
            mFragmentManager.popBackStack(fragmentTag, 0);
        } else {
            // Only the latest request made while the state is saved is kept.
            mFailedTransaction = new EosFragmentTransaction(fragmentTag, EosFragmentTransaction.ACTION_POPBACKSTACK);
        }
    }

    /**
     * Remove one fragment from the back stack
     *
     * @return true if pop was successful
     */
    public boolean popBackStack() {
        boolean result = false;
        if (!activityInstanceStateSaved) {
            int backstack_count = mFragmentManager.getBackStackEntryCount();
            // User was already loggedIn, so show the LoginFragment is not necessary
            if (backstack_count >= 3
                    && mFragmentManager.getBackStackEntryAt(backstack_count - 2).getName().equals(KEY_LOGIN)
                    && Session.isUserLoggedIn(mContext)) {
                LogCat.v(TAG, "jumping over Fragment " + KEY_LOGIN);
                FragmentManager.BackStackEntry bse = mFragmentManager.getBackStackEntryAt(backstack_count - 3);
                result = mFragmentManager.popBackStackImmediate(bse.getName(), 0);
            } else {
                result = mFragmentManager.popBackStackImmediate();
            }
        } else {
            // Reports success without popping and without storing a pending action.
            result = true;
        }
        return result;
    }

    /**
     * remove a given fragment from the fragment manager!
     * WARNING: without popbackstack this will only remove it from the fragment manager
     * and hence make it not visible any longer
     *
     * @param tag of the fragment you want to remove (use KEY_XXXX)
     * @param popbackstack whether the back stack is popped afterwards
     */
    public void removeFragment(String tag, boolean popbackstack) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        Fragment frag = getFragment(tag);
        transaction.remove(frag);
        transaction.commit();
        // remove fragment from backstack.
        if (popbackstack) {
            // Pops the top back stack entry, which need not be the fragment removed above.
            mFragmentManager.popBackStack();
        }
    }

    /**
     * remove all the fragments from the back stack,
     * popping up to and including the first back stack entry.
     *
     * @return true if there was actually a fragment to pop from, false otherwise
     */
    public boolean removeFragments() {
        boolean result = true;
        int backstack_count = mFragmentManager.getBackStackEntryCount();
        if (backstack_count > 0 && !activityInstanceStateSaved) {
            // Flag 1 pops inclusively, so entry 0 goes too and only the initially added fragment
            // remains. The method returns false when the stack is empty or the state is saved;
            // nothing is stored in either case.
            int rootFragment = mFragmentManager.getBackStackEntryAt(0).getId();
            mFragmentManager.popBackStack(rootFragment, 1);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Requires at least one back stack entry. The initial fragment has none, so an empty stack
     * throws here.
     */
    public FragmentManager.BackStackEntry getCurrentBackStackEntry() {
        int backstack_count = mFragmentManager.getBackStackEntryCount();
        return mFragmentManager.getBackStackEntryAt(backstack_count - 1);
    }

    public String getTagOfCurrentFragment() {
        return getCurrentBackStackEntry().getName();
    }

    public Fragment getCurrentFragment() {
        return getFragment(getTagOfCurrentFragment());
    }

    public int getContainerId() {
        return mContainerId;
    }
}
