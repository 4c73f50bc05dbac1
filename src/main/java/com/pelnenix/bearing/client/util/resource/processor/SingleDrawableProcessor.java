/*
 * Wraps the first bitmap of the array in a drawable. process returns null when the array is null
 * or empty, or when its first slot is null. getAsyncDrawable always returns an AsyncBitmapDrawable
 * tied to the pending state, even when the default bitmap is null.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncBitmapDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * One image, one bitmap drawable.
 */
public class SingleDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources) {
        Bitmap bitmap = bitmaps != null && bitmaps.length > 0 ? bitmaps[0] : null;
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] defaultBitmaps, Resources resources, PendingLoadableState state) {
        Bitmap bitmap = defaultBitmaps != null && defaultBitmaps.length > 0 ? defaultBitmaps[0] : null;
        return new AsyncBitmapDrawable(resources, bitmap, state);
    }
}
