/*
 * Static helpers that hide or show the soft keyboard for an activity. A null activity makes either
 * call do nothing apart from logging.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    private static final String TAG = Keyboard.class.getSimpleName();

    public static void hide(Activity activity) {
        Utilities.LogInfo(TAG, "Hide keyboard 2");

        if (activity != null) {
            Utilities.LogInfo(TAG, "Hide activity");
            final View currentFocus = activity.getCurrentFocus();

            // Hiding needs the focused view's window token, so without a focused view the keyboard
            // is left as it is.
            if (currentFocus != null) {
                Utilities.LogInfo(TAG, "Hide currentFocus");
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    public static void show(Activity activity) {
        Utilities.LogInfo(TAG, "Show keyboard");

        if (activity != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current state, so calling this while the
            // keyboard is already visible can hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
