/*
 * Holds a toast's text, either as a string or as a string resource id, together with its duration.
 * Calling show posts the toast's creation to the main looper, so any thread can call it without
 * touching views.
 */
package com.pelnenix.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A toast that may be shown from any thread: showing it posts to the main looper.
 */
public class ThreadSafeToast {

    private final String message;
    private final int messageResId;
    private final int duration;

    public ThreadSafeToast(String message, int duration) {
        this.message = message;
        this.messageResId = 0;
        this.duration = duration;
    }

    public ThreadSafeToast(int messageResId, int duration) {
        this.message = null;
        this.messageResId = messageResId;
        this.duration = duration;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A non-null string wins. The resource-id constructor sets message to null, which is
            // how this branch picks the id instead.
            if (message != null) {
                Toast.makeText(ApplicationDelegate.getContext(), message, duration).show();
            } else {
                Toast.makeText(ApplicationDelegate.getContext(), messageResId, duration).show();
            }
        });
    }
}
