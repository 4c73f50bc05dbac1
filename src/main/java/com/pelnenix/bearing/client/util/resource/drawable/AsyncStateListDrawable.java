/*
 * A StateListDrawable, empty when built, that keeps the PendingLoadableState it was built with,
 * readable through IAsyncDrawable.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.graphics.drawable.StateListDrawable;

/**
 * A state list placeholder waiting for its loadables.
 */
public class AsyncStateListDrawable extends StateListDrawable implements IAsyncDrawable {
    private final PendingLoadableState state;

    /**
     * No states are added here.
     */
    public AsyncStateListDrawable(PendingLoadableState state) {
        this.state = state;
    }

    @Override
    public PendingLoadableState getPendingLoadableState() {
        return state;
    }
}
