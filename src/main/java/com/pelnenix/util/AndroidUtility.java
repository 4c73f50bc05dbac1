/*
 * Soft keyboard helper that does nothing for a null activity or when no InputMethodManager is
 * available.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtility {

    /** Hides the soft keyboard from the activity's focused view, if any. */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // With nothing focused, the decor view's window token is used instead, so the keyboard
            // is still hidden.
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
