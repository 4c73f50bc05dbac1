/*
 * Builds a two-layer drawable for progress or rating bars from a bitmaps array, with index 0 as
 * the background and index 1 as the progress image. Both interface methods go through layers and
 * differ only in the PendingLoadableState they pass. With a state, the result is an
 * AsyncLayerDrawable; with null, it is a plain LayerDrawable. A missing bitmap becomes a
 * transparent layer, so the result always has two layers and is never null.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncLayerDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Two images [background, progress] as the layers of a progress or rating bar: the progress is clipped from the left.
 */
public class LayerDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources) {
        return layers(bitmaps, resources, null);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] defaultBitmaps, Resources resources, PendingLoadableState state) {
        return layers(defaultBitmaps, resources, state);
    }

    private static Drawable layers(Bitmap[] bitmaps, Resources resources, PendingLoadableState state) {
        Drawable background = layer(bitmaps, 0, resources);
        // The progress image is wrapped in a horizontal ClipDrawable anchored at the left, so a
        // progress widget reveals it from the left edge in proportion to its level.
        Drawable progress = new ClipDrawable(layer(bitmaps, 1, resources), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable[] layers = {background, progress};
        LayerDrawable drawable = state == null ? new LayerDrawable(layers) : new AsyncLayerDrawable(layers, state);
        // Tagging the layers with the platform background and progress ids lets a ProgressBar or
        // RatingBar find each layer by id.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    private static Drawable layer(Bitmap[] bitmaps, int index, Resources resources) {
        Bitmap bitmap = bitmaps != null && bitmaps.length > index ? bitmaps[index] : null;
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : new ColorDrawable(Color.TRANSPARENT);
    }
}
