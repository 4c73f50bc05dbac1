/*
 * Builds a state list drawable from a bitmaps array, with index 0 as the unselected image and
 * index 1 as the selected one. process fills a plain StateListDrawable, and getAsyncDrawable fills
 * an AsyncStateListDrawable bound to the pending state. Both go through fill, which skips any
 * missing bitmap, so with no bitmaps the drawable has no states at all.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncStateListDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Two images [unselected, selected] as a state list: the selected one when selected or pressed.
 */
public class StateListDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources) {
        return fill(new StateListDrawable(), bitmaps, resources);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] defaultBitmaps, Resources resources, PendingLoadableState state) {
        return fill(new AsyncStateListDrawable(state), defaultBitmaps, resources);
    }

    private static Drawable fill(StateListDrawable drawable, Bitmap[] bitmaps, Resources resources) {
        Bitmap unselected = bitmaps != null && bitmaps.length > 0 ? bitmaps[0] : null;
        Bitmap selected = bitmaps != null && bitmaps.length > 1 ? bitmaps[1] : null;
        // The selected and pressed entries are added before the empty state set because a
        // StateListDrawable uses the first matching entry. The empty set matches every state, so
        // adding it first would hide the selected image.
        if (selected != null) {
            Drawable selectedDrawable = new BitmapDrawable(resources, selected);
            drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            drawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        }
        if (unselected != null) {
            drawable.addState(new int[]{}, new BitmapDrawable(resources, unselected));
        }
        return drawable;
    }
}
