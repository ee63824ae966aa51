/*
 * Keeps the customer's login state in preferences: one session for the main login and a separate
 * purchase-confirm session with its own name, password and stay-logged-in flags. Login methods
 * write these flags and credentials, while logout clears them, stops ticket download and deletes
 * stored tickets. The is/should getters read the flags back. One static listener turns commits of
 * the logged-in flag into onUserLoggedIn or onUserLoggedOut calls.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import de.rendavia.mticket.common.Preferences.PrefLabel;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;

public class Session {
    public interface OnSessionChangedListener {
        public void onUserLoggedIn();

        public void onUserLoggedOut();
    }

    private static OnSessionChangedListener sOnSessionChangedListener;
    private static OnSharedPreferenceChangeListener sOnPrefChangedListener;

    /**
     * Sets the logged-in flag before the credentials. A null name or password leaves the
     * previously stored value in place, while the stay-logged-in flag is always overwritten.
     */
    public static void login(final Context c, final String userName, final String password, final boolean setStayLoggedIn) {
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_LOGGED_IN, true);

        if (null != userName) {
            Preferences.saveString(c, PrefLabel.CUSTOMER_USERNAME, userName);
        }

        if (null != password) {
            Preferences.saveString(c, PrefLabel.CUSTOMER_PASSWORD, password);
        }

        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_STAY_LOGGED_IN, setStayLoggedIn);
    }

    /**
     * Only sets the flag, reusing whatever credentials are already stored.
     */
    public static void login(final Context c) {
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_LOGGED_IN, true);
    }

    /**
     * Null or empty names are ignored. Otherwise the main and purchase-confirm usernames are
     * updated together.
     */
    public static void updateUsername(final Context c, final String userName) {
        if (userName != null && userName.length() > 0) {
            Preferences.saveString(c, PrefLabel.CUSTOMER_USERNAME, userName);
            Preferences.saveString(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_USERNAME, userName);
        }
    }

    /**
     * Stores credentials without touching the logged-in flag, so isUserLoggedIn keeps its value.
     */
    public static void saveAuthenticationData(final Context c, final String userName, final String password, final boolean setStayLoggedIn) {
        Preferences.saveString(c, PrefLabel.CUSTOMER_USERNAME, userName);
        Preferences.saveString(c, PrefLabel.CUSTOMER_PASSWORD, password);

        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_STAY_LOGGED_IN, setStayLoggedIn);
    }

    public static void loginPurchaseConfirm(final Context c, final String userName, final String password, final boolean setStayLoggedIn) {
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN, true);
        Preferences.saveString(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_USERNAME, userName);
        Preferences.saveString(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_PASSWORD, password);
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, setStayLoggedIn);
    }

    /**
     * The stored username is kept, so getCurrentUser still returns it afterwards. Removing
     * LAST_TICKET_SYNC makes ServiceUtils.isFirstTicketSync true for the next login.
     */
    public static void logout(final Context c) {
        TicketDownloadService.stop(c);
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_LOGGED_IN, false);
        Preferences.removeValue(c, PrefLabel.LAST_TICKET_SYNC);
        Preferences.removeValue(c, PrefLabel.CUSTOMER_PASSWORD);

        // Ending the main session also ends the purchase-confirm session.
        logoutPurchaseConfirm(c);

        final DatabaseProvider dbProvider = DatabaseProvider.getInstance(c);
        final TicketPeer adap = new TicketPeer(c, dbProvider);
        adap.deleteAllTickets();
        dbProvider.close();
    }

    /**
     * The purchase-confirm username is kept, while its password and both of its flags are cleared.
     */
    public static void logoutPurchaseConfirm(final Context c) {
        Preferences.removeValue(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_PASSWORD);
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, false);
        Preferences.saveBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN, false);
    }

    public static boolean isUserLoggedIn(final Context c) {
        return Preferences.readBoolean(c, PrefLabel.CUSTOMER_LOGGED_IN, false);
    }

    public static boolean isUserLoggedInPurchaseConfirm(final Context c) {
        return Preferences.readBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN, false);
    }

    public static boolean shouldUserStayLoggedIn(final Context c) {
        return Preferences.readBoolean(c, PrefLabel.CUSTOMER_STAY_LOGGED_IN, false);
    }

    public static boolean shouldUserStayLoggedInPurchaseConfirm(final Context c) {
        return Preferences.readBoolean(c, PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, false);
    }

    public static String getCurrentUser(final Context c) {
        return Preferences.readString(c, PrefLabel.CUSTOMER_USERNAME, null);
    }

    /**
     * Only one session listener is held: a later call replaces both static references, and
     * removeListener unregisters only the preference listener stored last. The static field also
     * keeps the preference listener strongly reachable, which registration needs because
     * SharedPreferences holds its listeners weakly.
     */
    public static void setOnSessionChangedListener(final Context c, final OnSessionChangedListener listener) {
        sOnSessionChangedListener = listener;

        sOnPrefChangedListener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                // Only commits to the logged-in key are forwarded, and the stored value decides
                // the callback. Saving true through login calls onUserLoggedIn, and saving false
                // through logout calls onUserLoggedOut.
                if (key.equals(Preferences.PrefLabel.CUSTOMER_LOGGED_IN.key)) {
                    if (sharedPreferences.getBoolean(Preferences.PrefLabel.CUSTOMER_LOGGED_IN.key, false)) {
                        sOnSessionChangedListener.onUserLoggedIn();
                    } else {
                        sOnSessionChangedListener.onUserLoggedOut();
                    }
                }
            }
        };

        Preferences.setOnPrefChangedListener(c, sOnPrefChangedListener);
    }

    /**
     * Both references are cleared after unregistering, so a later setOnSessionChangedListener
     * starts fresh.
     */
    public static void removeListener(final Context c) {
        Preferences.removeListener(c, sOnPrefChangedListener);
        sOnPrefChangedListener = null;
        sOnSessionChangedListener = null;
    }
}
