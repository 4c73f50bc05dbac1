package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Gives the drawable of a loadable, asking its providers (local files, downloads) in turn.
 */
public interface ILoadableHandler {
    /** The drawable now, or a placeholder that is replaced in the view when the image has been downloaded. */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    /** The drawable if it can be had now (a download is started otherwise), or null. */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    boolean needsFetching(ILoadable loadable);
}
