package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that doesn't crash when a tapped link has no app to open it.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(SafeLinkMovementMethod.class, "onTouchEvent", "No app can open the link: " + e.getMessage());
            return true;
        }
    }
}
