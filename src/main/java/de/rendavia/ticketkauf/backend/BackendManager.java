package de.rendavia.ticketkauf.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.common.Preferences;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded backends and the active one. The choice is saved under its name in the
 * preference {@link Preferences.PrefLabel#ACTIVE_BACKEND}.
 */
public final class BackendManager {

    private static final List<Backend> backends = new ArrayList<Backend>();
    private static Backend activeBackend;

    private BackendManager() {
    }

    /** Adds the backend, or replaces the one of the same name in its place. */
    static synchronized void addBackend(Backend backend) {
        int index = backends.indexOf(backend);
        if (index < 0) {
            backends.add(backend);
        } else {
            backends.set(index, backend);
        }
    }

    /** The active backend, or null before {@link #loadActiveBackend(Context)}. */
    public static Backend getActiveBackend() {
        return activeBackend;
    }

    /** Activates the saved backend, or the first one when none is saved. */
    public static synchronized void loadActiveBackend(Context context) {
        Backend saved = getSavedBackend(context);
        if (saved != null) {
            activeBackend = saved;
        } else if (!backends.isEmpty()) {
            activeBackend = backends.get(0);
        }
    }

    public static synchronized void saveActiveBackend(Context context, Backend backend) {
        Preferences.saveString(context, Preferences.PrefLabel.ACTIVE_BACKEND, backend.getName());
        activeBackend = backend;
    }

    public static boolean isActiveBackendSelected(Context context) {
        return getSavedBackend(context) != null;
    }

    private static Backend getSavedBackend(Context context) {
        String name = Preferences.readString(context, Preferences.PrefLabel.ACTIVE_BACKEND, null);
        for (Backend backend : getBackends()) {
            if (backend.getName().equals(name)) {
                return backend;
            }
        }
        return null;
    }

    public static synchronized int getBackendCount() {
        return backends.size();
    }

    public static synchronized List<Backend> getBackends() {
        return new ArrayList<Backend>(backends);
    }

    public static int getActiveThemeId(Context context) {
        return activeBackend != null && activeBackend.getThemeId() != 0 ? activeBackend.getThemeId() : R.style.ThemeDefault;
    }

    /**
     * A list of the backends' names; the listener gets the position in {@link #getBackends()}.
     */
    public static AlertDialog getChooseBackendDialog(Activity activity, String title, boolean cancelable,
                                                     DialogInterface.OnClickListener listener) {
        List<Backend> list = getBackends();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getName();
        }
        return new AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable)
                .setSingleChoiceItems(names, list.indexOf(activeBackend), listener).create();
    }
}
