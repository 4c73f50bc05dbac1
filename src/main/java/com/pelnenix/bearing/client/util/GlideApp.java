package com.pelnenix.bearing.client.util;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point to the app's Glide API. Gives access to {@link GlideRequests}
 * for a given context.
 */
public final class GlideApp {
    /**
     * The cast holds only when Glide's request manager is a GlideRequests; otherwise it throws
     * ClassCastException.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
