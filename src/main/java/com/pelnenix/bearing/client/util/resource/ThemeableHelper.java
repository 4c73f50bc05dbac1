/*
 * Reads and replaces the image shown by a view, using the themed-image accessors for IThemeable
 * views and the drawable for plain ImageViews. Any other view reads as null and is left unchanged
 * on write.
 */
package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

public abstract class ThemeableHelper {
    
    public static Drawable getPendingDrawable(final View view) {
        if (view instanceof IThemeable) {
            return ((IThemeable) view).getThemedImage();
        } else if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable();
        }
        return null;
    }
    
    public static void setPendingDrawable(final View view, final Drawable pendingDrawable) {
        // Posted to the view's message queue, so the swap runs later on the UI thread and the
        // caller sees no immediate change.
        view.post(new Runnable() {
            
            @Override
            public void run() {
                if (view instanceof IThemeable) {
                    ((IThemeable) view).setThemedImage(pendingDrawable);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(pendingDrawable);
                    // restart animations as looping
                    if (pendingDrawable instanceof AnimationDrawable) {
                        AnimationDrawable a = ((AnimationDrawable) pendingDrawable);
                        a.setOneShot(false);
                        a.run();
                    }
                }
            }
        });
    }
}
