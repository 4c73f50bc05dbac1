/*
 * Draws its layers like any LayerDrawable and keeps the PendingLoadableState it was built with,
 * readable through IAsyncDrawable.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A layer placeholder waiting for its loadables.
 */
public class AsyncLayerDrawable extends LayerDrawable implements IAsyncDrawable {
    private final PendingLoadableState state;

    /**
     * The layers are taken as given by LayerDrawable.
     */
    public AsyncLayerDrawable(Drawable[] layers, PendingLoadableState state) {
        super(layers);
        this.state = state;
    }

    @Override
    public PendingLoadableState getPendingLoadableState() {
        return state;
    }
}
