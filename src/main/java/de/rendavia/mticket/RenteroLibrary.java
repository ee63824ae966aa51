package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.webkit.CookieSyncManager;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.ticketkauf.backend.BackendLoader;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.IterationInterface;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static entry point. All state here is per process and shared by every caller.
 */
public abstract class RenteroLibrary {
    /**
     * Argument for loading the activity
     */
    public static final String DATA = "data";

    /**
     * name of the RenteroLibraryProduct argument
     */
    public static final String LIBRARY_PRODUCT = RenteroLibraryProduct.class.getName();

    /**
     * name of the intent data argument for {@link LibraryAction}
     */
    public static final String LIBRARY_ACTION_NAME = LibraryAction.class.getName();

    /**
     * Set only after a successful sync in this process and never reset. A failed sync leaves them
     * unchanged.
     */
    private static boolean has_synced_products = false;
    private static boolean has_synced_tickets = false;

    /**
     * Request Code for the intents/sub-activities opened from the RenteroLibrary
     */
    public static final int LIBRARY_REQUEST_CODE = 8425;

    /**
     * RenteroLibraryEventListeners receive events that are fired from the RenteroLibrary
     */
    private static CopyOnWriteArrayList<RenteroLibraryEventListener> sLibEventListener = new CopyOnWriteArrayList<RenteroLibraryEventListener>();

    /**
     * Remembered by showScreen so restoreOnBackPressedListener can put the listener back after a
     * screen that cleared it.
     */
    private static RenteroActivity.OnBackPressedListener mOnBackPressedListener;

    /**
     * Object used to synchronize the lock of the listeners
     */
    public static Object LOCK = new Object();

    /**
     * If true, listeners are locked and no one is able to touch them
     */
    public static boolean listener_locked = false;

    /**
     * Thread that currently holds the listener lock, or null
     */
    private static Thread sLockOwner = null;

    /**
     * Number of nested lock() calls made by sLockOwner
     */
    private static int sLockCount = 0;

    /**
     * Waits until the listeners are unlocked
     */
    public static void waitForLock() {
        // The flag only works if every caller holds LOCK while changing it. wait() releases LOCK
        // while blocked.
        synchronized (LOCK) {
            while (listener_locked && sLockOwner != Thread.currentThread()) {
                try {
                    // An interrupt is logged and the loop waits again, so this returns only once
                    // the flag is false or held by the calling thread.
                    LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Locks the listeners, so that no one is able to touch them
     */
    public static void lock() {
        synchronized (LOCK) {
            // Waits while another thread holds the flag. The holding thread may lock again.
            while (listener_locked && sLockOwner != Thread.currentThread()) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            listener_locked = true;
            sLockOwner = Thread.currentThread();
            sLockCount++;
        }
    }

    /**
     * Unlocks the listeners, so that all threads blocked by the listeners are notified
     */
    public static void releaseLock() {
        synchronized (LOCK) {
            if (sLockCount > 0) {
                sLockCount--;
            }
            if (sLockCount == 0) {
                sLockOwner = null;
                listener_locked = false;
                // Wakes every thread blocked in waitForLock. Each one then rechecks the flag.
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Initialize the RenteroLibrary library.
     * 
     * @param context
     *            the applications context
     */
    public static void init(Context context) {
        loadBackends(context);
        // CookieSyncManager.getInstance throws until createInstance has run, so this must precede
        // any cookie sync.
        CookieSyncManager.createInstance(context);

        try {
            // Loads AsyncTask's class on the calling thread so its static setup runs here. A
            // missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    private static void loadBackends(Context context) {
        // Backends are loaded only once per process; later calls keep the active backend.
        if (BackendManager.getActiveBackend() == null) {
            BackendLoader.loadBackends(context);
            BackendManager.loadActiveBackend(context);
        }
    }

    /**
     * Returns the current RenteroLibraryEventListener
     * 
     * @return the RenteroLibraryEventListener
     */
    public static List<RenteroLibraryEventListener> getLibraryEventListener() {
        // Returns the live list. Changes made through it bypass the lock flag.
        return sLibEventListener;
    }

    public static void interateOverListeners(IterationInterface<RenteroLibraryEventListener> onIteration) {

        // Iterates a snapshot, so listeners added or removed inside onIterate do not affect this
        // pass. It does not touch the lock flag.
        RenteroLibraryEventListener listeners[] = new RenteroLibraryEventListener[sLibEventListener
                .size()];
        listeners = sLibEventListener.toArray(listeners);
        for (RenteroLibraryEventListener item : listeners) {
            onIteration.onIterate(item);
        }
    }

    public static boolean hasLibraryEventListener() {
        return sLibEventListener.size() > 0;
    }

    /**
     * Adds the current RenteroLibraryEventListener
     * 
     * @param context Application context
     * @param listener
     *            the RenteroLibraryEventListener
     */
    public static void addLibraryEventListener(Context context, RenteroLibraryEventListener listener) {
        // A null listener is ignored. Adding the same listener twice makes it receive every event
        // twice.
        if (listener != null) {
            lock();
            sLibEventListener.add(listener);
            releaseLock();

            // The session listener is set again on each add. It reads the static list at event
            // time, so one registration reaches all listeners.
            Session.setOnSessionChangedListener(context, new Session.OnSessionChangedListener() {

                @Override
                public void onUserLoggedOut() {
                    RenteroLibrary.waitForLock();
                    RenteroLibrary.lock();

                    // Iteration over the copy-on-write list sees the listeners present when the
                    // loop began.
                    for (RenteroLibraryEventListener l : sLibEventListener) {
                        l.onUserLoggedOut();
                    }
                    RenteroLibrary.releaseLock();
                }

                @Override
                public void onUserLoggedIn() {
                    RenteroLibrary.waitForLock();
                    RenteroLibrary.lock();

                    for (RenteroLibraryEventListener l : sLibEventListener) {
                        l.onUserLoggedIn();
                    }
                    RenteroLibrary.releaseLock();
                }
            });
        }
    }

    /**
     * Removes the current RenteroLibraryEventListener
     * 
     * @param listener
     *            the RenteroLibraryEventListener
     */
    public static boolean removeLibraryEventListener(RenteroLibraryEventListener listener) {
        waitForLock();
        lock();
        // Removes only the first occurrence and returns false if the listener was not registered.
        boolean result = sLibEventListener.remove(listener);
        releaseLock();
        return result;
    }

    public static enum LibraryAction {
        SHOW_PRODUCT_SCREEN, SHOW_INFO_SCREEN, SHOW_LOGIN_SCREEN, SHOW_PRODCUT_LIST_SCREEN
    }

    /**
     * Show the requested product Activity.
     * 
     * @param activity
     *            Calling activity. This will be used to start the RenteroActivity and receive
     *            {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @param bundle
     *            Holds the library action and its arguments
     * @param enableOnBackPressedListener
     *            enables the onBackPressedListener
     * @return {@link #LIBRARY_REQUEST_CODE} if the RenteroActivity was started, 0 otherwise
     */
    private static int showScreen(Activity activity, Bundle bundle, boolean enableOnBackPressedListener) {
        // Returns LIBRARY_REQUEST_CODE when a new RenteroActivity is started. It returns
        // RESULT_CANCELED (0) when an existing one just switches fragment.
        int requestCode = LIBRARY_REQUEST_CODE;

        // Saved before it may be cleared below. A null current listener does not overwrite a saved
        // one.
        if (RenteroActivity.getOnBackPressedListener() != null) {
            mOnBackPressedListener = RenteroActivity.getOnBackPressedListener();
        }

        if (!enableOnBackPressedListener) {
            // Cleared for the shown screen; restoreOnBackPressedListener brings the saved one
            // back.
            RenteroActivity.setOnBackPressedListener(null);
        }

        if (activity instanceof RenteroActivity) {
            RenteroLibrary.forwardToFragment(
                    (RenteroActivity)activity,
                    bundle);

            // No activity is started here, so no result will arrive for the caller.
            requestCode = Activity.RESULT_CANCELED;
        } else {
            Intent startRenteroFragmentActionBarActivity = new Intent(activity,
                    RenteroActivity.class);
            // The action bundle travels as the DATA extra.
            startRenteroFragmentActionBarActivity.putExtra(DATA, bundle);
            activity.startActivityForResult(startRenteroFragmentActionBarActivity,
                    requestCode);

        }
        return requestCode;
    }
    
    public static void restoreOnBackPressedListener() {
        // Restores only when no listener is set at the moment, so a newer one is kept.
        if (RenteroActivity.getOnBackPressedListener() == null && mOnBackPressedListener != null) {
            RenteroActivity.setOnBackPressedListener(mOnBackPressedListener);
        }
    }
    
    public static void forwardToFragment(RenteroActivity activity, Bundle arguments) {
        Fragment fragment = null;
        String fragment_tag = "";

        boolean addToBackstack = true;

        // A bundle without an action, or with a null action, does nothing.
        if (!arguments.containsKey(RenteroLibrary.LIBRARY_ACTION_NAME)) {
            return;
        }

        if (arguments.getSerializable(RenteroLibrary.LIBRARY_ACTION_NAME) == null) {
            return;
        }

        // A value of any other type under this key throws ClassCastException.
        switch ((LibraryAction)arguments
                .getSerializable(RenteroLibrary.LIBRARY_ACTION_NAME)) {

        case SHOW_PRODCUT_LIST_SCREEN:
            fragment = new ProductListFragment();
            fragment_tag = ProductListFragment.TAG;
            break;

        case SHOW_PRODUCT_SCREEN:
            fragment = new ProductFragment();
            fragment_tag = ProductFragment.TAG;

            Bundle fragment_args = new Bundle();
            // The product screen gets a bundle holding only the product. The other screens receive
            // the caller's bundle including the action entry.
            RenteroLibraryProduct prod = arguments.getParcelable(RenteroLibrary.LIBRARY_PRODUCT);
            fragment_args.putParcelable(RenteroLibrary.LIBRARY_PRODUCT, prod);
            arguments = fragment_args;

            break;
        case SHOW_INFO_SCREEN:
            fragment = new InfoGroupInfoFragment();
            fragment_tag = InfoGroupInfoFragment.TAG;
            break;

        case SHOW_LOGIN_SCREEN:
            fragment = new LoginFragment();
            fragment_tag = LoginFragment.TAG;
            break;
        }


        // Only the four listed actions create a fragment.
        if (fragment != null) {
            activity.forwardToFragment(fragment, arguments, addToBackstack, fragment_tag);
        }
    }

    /**
     * Shows the product list screen.
     * 
     * @param activity
     *            Calling activity. This will be used to start the RenteroActivity and receive
     *            {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @return {@link #LIBRARY_REQUEST_CODE} if the RenteroActivity was started, 0 otherwise
     */
    public static int showProductListScreen(Activity activity) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(LIBRARY_ACTION_NAME, LibraryAction.SHOW_PRODCUT_LIST_SCREEN);

        return RenteroLibrary.showScreen(activity, arguments, true);
    }

    /**
     * Show the requested product Activity.
     * 
     * @param activity
     *            Calling activity. This will be used to start the RenteroActivity and receive
     *            {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @return {@link #LIBRARY_REQUEST_CODE} if the RenteroActivity was started, 0 otherwise
     * @throws ProductNotFoundException
     *             if the product cannot be created
     */
    public static int showProduct(Activity activity,
            String productName,
            String startLocation,
            String startLocationId,
            List<String> zones,
            String tariffLevel,
            String comfortLevel,
            long serverTime) throws ProductNotFoundException {

        // Backends are loaded before the product is built and matched.
        RenteroLibrary.loadBackends(activity);

        RenteroLibraryProduct prod = new RenteroLibraryProduct(activity.getApplicationContext(),
                productName,
                startLocation,
                startLocationId,
                tariffLevel,
                comfortLevel,
                zones,
                serverTime);

        Bundle arguments = new Bundle();

        arguments.putSerializable(LIBRARY_ACTION_NAME, LibraryAction.SHOW_PRODUCT_SCREEN);
        arguments.putParcelable(LIBRARY_PRODUCT, prod);

        return RenteroLibrary.showScreen(activity, arguments, true);
    }

    /**
     * show the information screen
     * 
     * @param activity
     *            Calling activity. This will be used to start the RenteroActivity and receive
     *            {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @return {@link #LIBRARY_REQUEST_CODE} if the RenteroActivity was started, 0 otherwise
     */
    public static int showInfoScreen(Activity activity) {

        Bundle arguments = new Bundle();

        arguments.putSerializable(LIBRARY_ACTION_NAME, LibraryAction.SHOW_INFO_SCREEN);

        // Passing false clears the back-pressed listener while the info screen is shown.
        return showScreen(activity, arguments, false);
    }

    /**
     * synchronize the products
     * 
     * @param context
     *            the context used to start the synchronization
     * @param silentUpdate
     *            If true no dialog to show errors will be shown
     * @return true if synchronizationStart succeeded, else false
     */
    public static boolean syncProducts(final Context context, final boolean silentUpdate) {
        // Ensures backends and the cookie manager exist even if no activity ran init.
        init(context);
        // new Handler() binds to the calling thread's Looper, so the caller needs one. The
        // callbacks below run on that thread.
        ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler());
        resultReceiver.setOnServiceFinishedListener(new ServiceResultReceiver.OnServiceFinishedListener() {

            @Override
            public void onServiceFinished(String serviceName) {
                // The flag is set inside the locked section, so readers after a callback see it.
                RenteroLibrary.waitForLock();
                RenteroLibrary.lock();
                for (RenteroLibraryEventListener l : sLibEventListener) {
                    l.onProductUpdateFinished();
                }
                has_synced_products = true;
                RenteroLibrary.releaseLock();
            }

            @Override
            public void onServiceProgressed() {

            }

            @Override
            public void onServiceFailed(HttpResponseStatus responseStatus) {
                if (!silentUpdate) {
                    // The dialog is shown before listeners are told. Silent updates only notify
                    // listeners.
                    CustomErrorDialog.show(context, responseStatus);
                }

                RenteroLibrary.waitForLock();
                RenteroLibrary.lock();
                for (RenteroLibraryEventListener l : sLibEventListener) {
                    l.onProductUpdateFailed(responseStatus.getStatusCode());
                }
                RenteroLibrary.releaseLock();
            }
        });
        // Returns whether the manifest sync started, not whether it succeeded.
        return ManifestSyncService.start(context, resultReceiver, false);
    }

    /**
     * Check does we have manifest.
     *
     * @return true or false.
     */
    public static boolean hasSyncedProducts() {
        return has_synced_products;
    }

    /**
     * Checks if synchronisation has been done the first time
     * 
     * @param context
     *            Context to read from Preferences
     * @return true if synchronization has not been done the first time, else false
     */
    public static boolean isFirstProductSync(Context context) {
        return ServiceUtils.isFirstManifestSync(context);
    }

    public static long getLastProductSyncDate(Context context) {
        return ServiceUtils.getLastManifestSyncDate(context);
    }

    public static boolean isExistingProduct(
            Context context,
            String productName,
            String tariffLevel,
            String comfortLevel) {

        try {
            RenteroLibrary.loadBackends(context);

            RenteroLibraryProduct libProd = new RenteroLibraryProduct(
                    context,
                    productName,
                    tariffLevel,
                    comfortLevel);

            // Constructing the matcher is the check itself: it throws if no backend product
            // matches, and the instance is discarded.
            new RenteroLibraryProductMatcher(context.getApplicationContext(), libProd);
        } catch (ProductNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * synchronize the tickets within the background
     * 
     * @param context
     *            same as in ProductSync
     * @param silentUpdate
     *            same as in ProductSync
     * @return true if synchronisation has been started
     */
    public static boolean syncTickets(final Context context, final boolean silentUpdate) {
        init(context);

        ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler());
        resultReceiver.setOnServiceFinishedListener(new ServiceResultReceiver.OnServiceFinishedListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onServiceFinished(String serviceName) {
                LogCat.v("RenteroLibrary", "onServiceFinished()");
                // Ticket sync runs in two stages sharing one receiver. The sync finishing starts
                // the download, and only the download finishing notifies listeners and sets
                // has_synced_tickets.
                if (serviceName.equals(TicketSyncService.TAG)) {
                    LogCat.v("RenteroLibrary", "onServiceFinished() Sync");

                    // Start TicketDownloadService
                    TicketDownloadService.startIfUserIsLoggedIn(context, resultReceiver);

                } else if (serviceName.equals(TicketDownloadService.TAG) && RenteroLibrary.sLibEventListener != null) {
                    LogCat.v("RenteroLibrary", "onServiceFinished() TicketDownloadService");
                    RenteroLibrary.waitForLock();
                    RenteroLibrary.lock();
                    for (RenteroLibraryEventListener l : sLibEventListener) {
                        l.onPurchaseUpdateFinished();
                    }
                    has_synced_tickets = true;
                    RenteroLibrary.releaseLock();
                }
            }

            @Override
            public void onServiceProgressed() {

            }

            @Override
            public void onServiceFailed(HttpResponseStatus responseStatus) {
                if (!silentUpdate) {
                    CustomErrorDialog.show(context, responseStatus);
                }

                // A failure in either stage reaches listeners as onPurchaseUpdateFailed with the
                // HTTP status code.
                RenteroLibrary.waitForLock();
                RenteroLibrary.lock();
                for (RenteroLibraryEventListener l : sLibEventListener) {
                    l.onPurchaseUpdateFailed(responseStatus.getStatusCode());
                }
                RenteroLibrary.releaseLock();
            }
        });

        // Returns what startIfUserIsLoggedIn returns.
        return TicketSyncService.startIfUserIsLoggedIn(context, resultReceiver);
    }

    /**
     * Checks if synchronisation has been done by this instance RenteroLibrary sync
     * 
     * @return true if synchronisation has been done
     * @deprecated please use hasSyncedTickets
     */
    @Deprecated
    public static boolean hasSynced() {
        return hasSyncedTickets();
    }

    /**
     * Checks if synchronisation has been done by this instance RenteroLibrary sync
     * 
     * @return true if synchronisation has been done
     */
    public static boolean hasSyncedTickets() {
        return has_synced_tickets;
    }

    /**
     * Checks if synchronisation has been done the first time
     * 
     * @param context
     *            Context to read from Preferences
     * @return true if synchronization has not been done the first time, else false
     * @deprecated please use isFirstTicketSync
     */
    @Deprecated
    public static boolean isFirstSync(Context context) {
        return isFirstTicketSync(context);
    }

    /**
     * Checks if synchronisation has been done the first time
     * 
     * @param context
     *            Context to read from Preferences
     * @return true if synchronization has not been done the first time, else false
     */
    public static boolean isFirstTicketSync(Context context) {
        return ServiceUtils.isFirstTicketSync(context);
    }

    /**
     * Gets the date of the last synchronization.
     * 
     * @param context
     *            the Context
     * @return the last synce time
     * @deprecated please use getLastTicketSyncDate
     */
    @Deprecated
    public static long getLastSyncDate(Context context) {
        return getLastTicketSyncDate(context);
    }

    /**
     * Gets the date of the last synchronization.
     * 
     * @param context
     *            the Context
     * @return the last synce time
     */
    public static long getLastTicketSyncDate(Context context) {
        return ServiceUtils.getLastTicketSyncDate(context);
    }

    /**
     * Opens the ticket view
     * 
     * @param context
     *            The current context
     * @param ticketId
     *            the ID of the ticket that should be opened
     */
    public static void showTicket(Context context, String ticketId)
            throws RenteroTicketActivity.TicketNotFoundException {

        RenteroTicketActivity.showTicket(context, ticketId);
    }

    /**
     * returns all tickets
     * 
     * @param context
     *            The current Context
     * @return a list with all user tickets
     */
    public static List<BaseTicket> getTickets(Context context) {

        List<BaseTicket> tickets = TicketPeer.getAllTickets(context);

        return tickets;
    }

    /**
     * Show the requested login screen.
     * 
     * @param activity
     *            Calling activity. This will be used to start the RenteroActivity and receive
     *            {@link Activity#onActivityResult(int, int, android.content.Intent)}
     * @return {@link #LIBRARY_REQUEST_CODE} if the RenteroActivity was started, 0 otherwise
     */
    public static int showLoginScreen(Activity activity) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(LIBRARY_ACTION_NAME, LibraryAction.SHOW_LOGIN_SCREEN);

        return RenteroLibrary.showScreen(activity, arguments, true);
    }

    /**
     * Checks whether a user is logged in.
     * 
     * @param context
     *            The current context
     * @return true true if a user is logged in, false otherwise
     */
    public static Boolean isUserLoggedIn(Context context) {
        // Boxed Boolean, passed through as Session returns it.
        return Session.isUserLoggedIn(context);
    }

    /**
     * Returns the currently logged in user.
     * 
     * @param context
     *            The current context
     * @return String with current username
     */
    public static String getCurrentUser(Context context) {
        return Session.getCurrentUser(context);
    }

    /**
     * Log out current user
     * 
     * @param context
     *            The current context
     */
    public static void logoutCurrentUser(Context context) {
        Session.logout(context);
    }

    public static class ProductNotFoundException extends Exception {
        private static final long serialVersionUID = 467370249776948948L;

        ProductNotFoundException(String location, String subproduct) {
            // Example: location "X", subproduct "Y" gives "Product X with subproduct Y does not
            // exist". A null subproduct gives "Product X does not exist".
            super("Product " + location
                    + (subproduct != null ? " with subproduct " + subproduct : "")
                    + " does not exist");
        }
    }
}
