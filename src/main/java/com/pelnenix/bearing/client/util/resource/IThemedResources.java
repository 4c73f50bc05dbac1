package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources whose images (and colors) come from the event theme where it has them.
 */
public interface IThemedResources {
    /** The image of the drawable resource: the theme's if it has one (with the resource as fallback), else the resource. */
    ILoadable getLoadable(int id);

    /** The drawable of the loadable; with a view, a placeholder that is replaced when the image is downloaded. */
    Drawable getDrawable(ILoadable loadable, View view);

    Drawable getDrawable(int id, View view);

    /** The images drawn as one drawable by the processor. */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);
}
