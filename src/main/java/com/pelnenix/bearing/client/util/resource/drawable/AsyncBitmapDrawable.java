/*
 * Draws a bitmap like any BitmapDrawable while keeping the PendingLoadableState it was built with,
 * readable through IAsyncDrawable.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap placeholder waiting for a loadable.
 */
public class AsyncBitmapDrawable extends BitmapDrawable implements IAsyncDrawable {
    private final PendingLoadableState state;

    /**
     * The state is held as given; this class only returns it.
     */
    public AsyncBitmapDrawable(Resources resources, Bitmap bitmap, PendingLoadableState state) {
        super(resources, bitmap);
        this.state = state;
    }

    @Override
    public PendingLoadableState getPendingLoadableState() {
        return state;
    }
}
