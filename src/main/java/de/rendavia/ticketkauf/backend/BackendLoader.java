package de.rendavia.ticketkauf.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import de.rendavia.ticketkauf.helper.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Registers the backends with {@link BackendManager}: the ones built with the app
 * ({@link Config#BACKENDS}) and those listed in the file {@link #BACKENDS_FILE} in the app's
 * private files folder, outside the APK, where that file exists (a JSON array of backends with the
 * keys of {@link Backend}'s fields). Loading again replaces backends of the same name.
 */
public final class BackendLoader {

    private static final String TAG = BackendLoader.class.getSimpleName();

    /** Host of the built-in backends' shop; the hosts setting points it at this machine. */
    public static final String SHOP_HOST = "shop.transit.example";

    public static final String BACKENDS_FILE = "backends.json";

    private BackendLoader() {
    }

    public static void loadBackends(Context context) {
        for (String name : Config.BACKENDS.split(",")) {
            try {
                BackendManager.addBackend((Backend) Class.forName("de.rendavia.ticketkauf.backend." + name.trim()).newInstance());
            } catch (Exception e) {
                Log.e(TAG, "built-in backend " + name + " not found", e);
            }
        }
        File dir = context.getFilesDir();
        File file = dir == null ? null : new File(dir, BACKENDS_FILE);
        if (file != null && file.isFile()) {
            try {
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    for (Backend backend : new Gson().fromJson(reader, Backend[].class)) {
                        BackendManager.addBackend(backend);
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot read " + file, e);
            }
        }
    }
}
