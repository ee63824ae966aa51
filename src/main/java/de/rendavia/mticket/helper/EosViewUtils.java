package de.rendavia.mticket.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.backend.BackendManager;

public class EosViewUtils {

    private static final String TAG = EosViewUtils.class.getSimpleName();

    /**
     * Multiplies the given value with the current device density and
     * rounds the result.
     * 
     * @param pixels
     * @param context
     * @return scaled value
     */
    public static int convertPixToDip(float pixels, Context context) {
        // get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // scale the value based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Divides the given value by the current device density.
     * 
     * @param dip
     * @param context
     * @return scaled value
     */
    public static int convertDipToPix(float dip, Context context) {
        // get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // scale the value based on density scale
        return (int) (dip / scale + 0.5f);
    }

    /**
     * Gives a {@link View} the keyboard focus. Keyboard focus is needed for any
     * {@link EditText} that allows input being typed in. This is important if
     * the field is embedded in e.g. a ListView.
     * 
     * @param v
     */
    public static void setKeyboardFocus(final View v) {
        // Posted rather than run directly, so the tap is delivered on a later turn of the calling
        // thread's looper. A delay of 0 still queues behind earlier work. The calling thread must
        // have a Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A synthetic tap at (0,0) in the view's coordinates. A down followed by an up is
                // what a real touch delivers, so the view reacts as if it were tapped.
                MotionEvent me_down = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0);
                MotionEvent me_up = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0);
                v.dispatchTouchEvent(me_down);
                v.dispatchTouchEvent(me_up);
                // Obtained events come from a shared pool and are handed back once dispatched.
                me_down.recycle();
                me_up.recycle();
            }
        }, 0);
    }

    /**
     * Use to make sure that the cursor is at end of given text.
     * If keyboard focus is available.
     * 
     * @param text - Text you want to modify
     */
    public static void setKeyboardFocusAndCursorToEnd(final EditText text) {
        setKeyboardFocus(text);
        // Posted after the focus runnable from the same thread, so the cursor is moved only after
        // the synthetic tap, which may itself place the cursor.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                text.setSelection(text.getText().length());
            }
        }, 0);
    }

    /**
     * Gets the current color defined by the theme
     * 
     * @param context
     * @param attr_id theme attribute id
     * @return integer color value
     */
    public static int getThemeColor(Context context, int attr_id) {
        // 0 is returned when the attribute cannot be read, which is fully transparent black.
        int color = 0;

        TypedArray typedArray = getTypedArray(context, attr_id);
        try {
            color = typedArray.getColor(0, 0);
        } catch (Exception e) {
            String attr_name = context.getResources().getResourceName(attr_id);
            LogCat.e(TAG, "getThemeColor() error at attr_name: " + attr_name + " (id: " + attr_id + ")");
        }

        typedArray.recycle();
        return color;
    }

    /**
     * Gets the current drawable defined by the theme
     * 
     * @param context
     * @param attr_id theme attribute id
     * @return the drawable or null
     */
    public static Drawable getThemeDrawable(Context context, int attr_id) {
        Drawable draw = null;

        TypedArray typedArray = getTypedArray(context, attr_id);
        try {
            draw = typedArray.getDrawable(0);
        } catch (Exception e) {
            String attr_name = context.getResources().getResourceName(attr_id);
            LogCat.e(TAG, "getThemeDrawable() error at attr_name: " + attr_name + " (id: " + attr_id + ")");
        }

        typedArray.recycle();
        return draw;
    }

    private static TypedArray getTypedArray(Context context, int attr_id) {
        int attrs[] = new int[] {
                attr_id
        };
        // Attributes are read from the active backend's theme style, not from the context's
        // current theme.
        int style_id = BackendManager.getActiveThemeId(context);
        return context.getTheme().obtainStyledAttributes(style_id, attrs);
    }

    public static int parseColor(String color) {
        // Hash-Symbol ergänzen
        if (!color.startsWith("#", 0)) {
            color = "#".concat(color);
        }

        // Farbe prüfen
        int result = 0;

        try {
            // Unparsable input is logged and yields 0.
            result = Color.parseColor(color);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "Parsing color: " + color + " failed!", e);
        }

        return result;
    }

    public static String convertColorToString(int color) {
        // The mask drops the alpha byte, so 0x80FF0000 becomes "#FF0000", always six hex digits.
        return String.format("#%06X", 0xFFFFFF & color);
    }

}
