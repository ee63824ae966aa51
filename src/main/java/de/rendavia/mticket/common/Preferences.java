/*
 * Typed read, write and remove access to one private SharedPreferences file, addressed through the
 * PrefLabel enum so that callers never pass raw key strings. Every write opens its own editor and
 * commits it synchronously, so each save or remove is stored before the method returns. Change
 * listeners can be registered on the same file, and ServiceUtils and Session build their sync,
 * settings and login state on these calls.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

public class Preferences {
    /**
     * Changing the name points every method at a different file, leaving earlier values behind.
     */
    private static final String NAME = "mTicketPreferences";
    private static final int MODE = Context.MODE_PRIVATE;

    public enum PrefLabel {
        CUSTOMER_LANGUAGE("language"), RENTERO_INSTANCE("rentero_instance"), CUSTOMER_LOGGED_IN("logged_in"), CUSTOMER_STAY_LOGGED_IN(
                "stay_logged_in"), CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN("confirm_logged_in"), CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN(
                        "confirm_stay_logged_in"), CUSTOMER_USERNAME("username"), CUSTOMER_PASSWORD("password"), CUSTOMER_PURCHASE_CONFIRM_USERNAME(
                                "confirm_username"), CUSTOMER_PURCHASE_CONFIRM_PASSWORD("confirm_password"), LAST_TICKET_SYNC("last_ticket_sync"), @Deprecated LAST_PRODUCT_SYNC(
                                        "last_product_sync"), LAST_MANIFEST_SYNC("last_manifest_sync"), SERVER_TIME_OFFSET("server_time_offset"), LAST_ACTIVE_TAB(
                                                "last_active_tab"), KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_in_seconds"), KEEP_CURRENT_TICKETS_SEC(
                                                        "keep_current_tickets_in_seconds"), COLLAPSED_SERVICE_GROUPS("collapsed_service_groups"), COLLAPSED_INFO_GROUPS(
                                                                "collapsed_info_groups"), COLLAPSED_PAYMENT_GROUPS("collapsed_payment_groups"), COLLAPSED_PRODUCT_GROUPS(
                                                                        "collapsed_product_groups"), SHOW_VALIDITY_HINT("show_validity_hint"), PURCHASE_IN_PROGRESS(
                                                                                "purchase_in_progress"), ANONYMOUS_TYPE("anonymous_type"), DEFAULT_PAYMENT_METHOD_SETTABLE(
                                                                                        "default_payment_method_settable"), ACTIVE_BACKEND("active_backend");

        /**
         * The key string, not the constant name, is what gets persisted. Renaming a constant keeps
         * stored data, while editing a key string orphans the old entry. Keys must stay distinct,
         * since two labels sharing one would overwrite each other.
         */
        public String key;

        private PrefLabel(final String key) {
            this.key = key;
        }
    }

    private static SharedPreferences getReadableInstance(final Context c) {
        return c.getSharedPreferences(NAME, MODE);
    }

    private static SharedPreferences.Editor getWritableInstance(final Context c) {
        return getReadableInstance(c).edit();
    }

    public static void saveString(final Context c, final PrefLabel label, final String data) {
        getWritableInstance(c).putString(label.key, data).commit();
    }

    /**
     * The boxed parameter is unboxed for the editor, so passing null throws a
     * NullPointerException. The same holds for saveInteger, saveFloat and saveBoolean.
     */
    public static void saveLong(final Context c, final PrefLabel label, final Long data) {
        getWritableInstance(c).putLong(label.key, data).commit();
    }

    public static void saveInteger(final Context c, final PrefLabel label, final Integer data) {
        getWritableInstance(c).putInt(label.key, data).commit();
    }

    public static void saveFloat(final Context c, final PrefLabel label, final Float data) {
        getWritableInstance(c).putFloat(label.key, data).commit();
    }

    public static void saveBoolean(final Context c, final PrefLabel label, final Boolean data) {
        getWritableInstance(c).putBoolean(label.key, data).commit();
    }

    public static String readString(final Context c, final PrefLabel label, final String defaultStr) {
        return getReadableInstance(c).getString(label.key, defaultStr);
    }

    /**
     * Reading a key that was saved under another type throws a ClassCastException from
     * SharedPreferences. The primitive result is boxed for the caller.
     */
    public static Long readLong(final Context c, final PrefLabel label, final long defaultLong) {
        return getReadableInstance(c).getLong(label.key, defaultLong);
    }

    public static Integer readInteger(final Context c, final PrefLabel label, final int defaultInteger) {
        return getReadableInstance(c).getInt(label.key, defaultInteger);
    }

    /**
     * Unlike the other readers, the default here is a boxed Float that gets unboxed, so a null
     * default throws.
     */
    public static Float readFloat(final Context c, final PrefLabel label, final Float defaultFloat) {
        return getReadableInstance(c).getFloat(label.key, defaultFloat);
    }

    public static Boolean readBoolean(final Context c, final PrefLabel label, final boolean defaultBool) {
        return getReadableInstance(c).getBoolean(label.key, defaultBool);
    }

    /**
     * Removing the key makes later reads return the caller's default, which ServiceUtils uses to
     * mark a sync as never done.
     */
    public static void removeValue(final Context c, final PrefLabel label) {
        getWritableInstance(c).remove(label.key).commit();
    }

    /**
     * Registration and removal go through the same named file, so a listener sees commits made by
     * every save method here.
     */
    public static void setOnPrefChangedListener(final Context c, final OnSharedPreferenceChangeListener listener) {
        getReadableInstance(c).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void removeListener(final Context c, final OnSharedPreferenceChangeListener listener) {
        getReadableInstance(c).unregisterOnSharedPreferenceChangeListener(listener);
    }

}
