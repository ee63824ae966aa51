/*
 * Derives app state from stored preferences: a server-corrected clock, ticket retention durations,
 * sync markers and purchase flags. The clock adds the stored server offset to the device time, and
 * expiry checks compare that clock against ticket validity. clearDataIfNecessary records the
 * current language and backend host on each call. When either differs from the last stored value,
 * it wipes stored tickets, products and their sync markers, and it also logs out on a host change.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.common.Preferences.PrefLabel;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.util.Calendar;
import java.util.Locale;

public class ServiceUtils {

    public static Calendar getCurrentCalendar(final Context c) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getCurrentTimestamp(c));
        return cal;
    }

    public static long getCurrentTimestamp(final Context c) {
        final long offset = getServerTimeOffset(c);

        // The offset defaults to 0, so before one is stored this is plain device time. An offset
        // of -2000 moves the clock two seconds back.
        return System.currentTimeMillis() + offset;
    }

    public static long getServerTimeOffset(final Context c) {
        long result = Preferences.readLong(c, PrefLabel.SERVER_TIME_OFFSET, 0L);

        return result;
    }

    public static boolean hasUnacknowledgedPurchaseAttempt(final Context c) {
        return Preferences.readBoolean(c, Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);
    }

    public static long getCurrentTicketDelayDuration(final Context c) {
        int seconds = Preferences.readInteger(c, Preferences.PrefLabel.KEEP_CURRENT_TICKETS_SEC, 0);
        // Stored in seconds and returned in milliseconds: 30 becomes 30000, and a missing value
        // gives 0. The expired-ticket duration below works the same way.
        return seconds * 1000;
    }

    public static long getExpiredTicketDownloadExceedDuration(final Context c) {
        int seconds = Preferences.readInteger(c, Preferences.PrefLabel.KEEP_INVALID_TICKETS_SEC, 0);
        return seconds * 1000;
    }

    public static boolean isFirstManifestSync(final Context c) {
        final long lastSync = getLastManifestSyncDate(c);

        // The -1 default marks a sync that never happened. Removing LAST_MANIFEST_SYNC, as
        // clearDataIfNecessary does, makes this true again, and the ticket sync check follows the
        // same rule.
        return lastSync < 0;
    }

    public static long getLastManifestSyncDate(final Context c) {
        return Preferences.readLong(c, Preferences.PrefLabel.LAST_MANIFEST_SYNC, -1 );
    }

    public static String getAnonymousType(final Context c) {
        return Preferences.readString(c, Preferences.PrefLabel.ANONYMOUS_TYPE, "none");
    }

    public static boolean isDefaultPaymentMethodSettable(final Context c) {
        return Preferences.readBoolean(c, Preferences.PrefLabel.DEFAULT_PAYMENT_METHOD_SETTABLE, true);
    }

    public static boolean isFirstTicketSync(final Context c) {
        final long lastSync = getLastTicketSyncDate(c);

        return lastSync < 0;
    }

    public static long getLastTicketSyncDate(final Context c) {
        return Preferences.readLong(c, Preferences.PrefLabel.LAST_TICKET_SYNC, -1 );
    }


    public static boolean isTicketTemplateExpired(BaseTicket t, final Context c) {
        long currentTime = ServiceUtils.getCurrentTimestamp(c);
        long ticketEndValidity = t.getValidityEnd();
        long downloadExceedDuration = ServiceUtils.getExpiredTicketDownloadExceedDuration(c);


        // A ticket is expired only once the current time passes validity end plus the grace
        // duration. With end 1000 and grace 500, time 1500 is still valid and 1501 is expired.
        if (currentTime > ticketEndValidity + downloadExceedDuration) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overwrites the stored language as a side effect, so a second call returns false. An empty
     * stored value, as on first run, never counts as a change. hasHostChanged follows the same
     * pattern.
     */
    public static boolean hasLanguageChanged(final Context mCtx) {
        final String currentLang = Locale.getDefault().getDisplayLanguage();
        final String storedLang = Preferences.readString(mCtx, PrefLabel.CUSTOMER_LANGUAGE, "");
        Preferences.saveString(mCtx, PrefLabel.CUSTOMER_LANGUAGE, currentLang);
        return !currentLang.equals(storedLang) && !storedLang.equals("");
    }

    public static boolean hasHostChanged(final Context mCtx) {
        final String currentHost = BackendManager.getActiveBackend().getHost();
        final String storedHost = Preferences.readString(mCtx, PrefLabel.RENTERO_INSTANCE, "");
        Preferences.saveString(mCtx, PrefLabel.RENTERO_INSTANCE, currentHost);
        return !currentHost.equals(storedHost) && !storedHost.equals("");
    }

    public static void clearDataIfNecessary(final Context mCtx) {
        // hasHostChanged stores the current host, so it is evaluated only once
        final boolean languageChanged = ServiceUtils.hasLanguageChanged(mCtx);
        final boolean hostChanged = ServiceUtils.hasHostChanged(mCtx);
        // Both checks run before this test so that both stored values are refreshed on every call.
        // Evaluating them inside one || would skip the host check whenever the language had
        // changed.
        if (languageChanged || hostChanged) {
            final DatabaseProvider dbProvider = DatabaseProvider.getInstance(mCtx);
            final TicketPeer ticketAdap = new TicketPeer(mCtx, dbProvider);
            final ProductPeer prodAdap = new ProductPeer(mCtx, dbProvider);

            ticketAdap.deleteAllTickets();
            Preferences.removeValue(mCtx, PrefLabel.LAST_TICKET_SYNC);

            prodAdap.deleteAllProducts();
            Preferences.removeValue(mCtx, PrefLabel.LAST_MANIFEST_SYNC);

            // Both peers share the one provider, so it is closed only after both deletions.
            dbProvider.close();
        }

        if (hostChanged) {
            // Only a host change ends the session. Session.logout also stops ticket download and
            // clears the stored password and the purchase-confirm state.
            Session.logout(mCtx);
        }
    }

}
