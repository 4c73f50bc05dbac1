package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Makes the drawable of a loadable from its decoded bitmaps (one per image; entries may be null).
 */
public interface IDrawableProcessor {
    Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources);

    /**
     * The placeholder drawn from the default bitmaps while the images are downloaded; it is an
     * {@link com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable} carrying the state.
     */
    Drawable getAsyncDrawable(Bitmap[] defaultBitmaps, Resources resources, PendingLoadableState state);
}
