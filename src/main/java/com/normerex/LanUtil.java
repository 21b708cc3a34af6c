/*
 * Static helpers shared by the screens: string values kept in one private preferences file, a
 * phone-number check, showing and hiding the soft keyboard, status bar colour, dp-to-pixel
 * conversion, gradient backgrounds, enabling a whole view tree, and reading a video's length. All
 * four preference methods go through preferences(), so they read and write the same file, and
 * BaseActivity reads the saved language from it before a screen is built. The class keeps no state
 * of its own.
 */
package com.normerex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Small helpers: app preferences, input checks, the soft keyboard and a few view settings.
 */
public class LanUtil {
    /**
     * All four preference helpers use this one file; values saved under another name would not be
     * seen.
     */
    private static final String PREFERENCES_NAME = "lan_util";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        // apply() updates the values in memory at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }

    /** The saved value, or "" when there is none. */
    public static String getStringData(Context context, String key) {
        String value = preferences(context).getString(key, "");
        // The null check means callers can test the result with isEmpty and never see null.
        return value == null ? "" : value;
    }

    public static void removeData(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /** A phone number without its country code: 5 to 15 digits. */
    public static boolean checkPhone(String phone) {
        // matches must fit the whole string: "12345" passes, while "1234" (four digits) and
        // "+4412345" (has a plus sign) fail.
        return phone != null && phone.matches("\\d{5,15}");
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void show_keyboard_from(Context context, View view) {
        // Focus comes first because the input method shows only for the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide_keyboard_from(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Works through the view's window token, so any view in the keyboard's window will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        // Both flags are set first because an EditText that is not focusable would refuse the
        // requestFocus in show_keyboard_from.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        show_keyboard_from(activity, editText);
    }

    public static void changeStatusBarColor(Window window, int color) {
        // Clearing the translucent flag and adding the bar-background flag are needed before
        // setStatusBarColor has any visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static int dip2px(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Gives the view a left-to-right gradient background. */
    public static void setGradientColor(TextView textView, int startColor, int endColor) {
        textView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor}));
    }

    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // setEnabled on a group does not reach its children, so this recurses depth-first and
        // gives every descendant the same state.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewAndChildrenEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** The video's length in milliseconds, or 0 when it cannot be read. */
    public static long getVideoDuring(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource can throw IllegalArgumentException and parseLong can throw
            // NumberFormatException; both are RuntimeExceptions, so any of them gives 0.
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release sits in its own try so that a failure while freeing the retriever cannot
            // replace the value being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
