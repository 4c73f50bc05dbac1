package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One way of getting the drawable of a loadable (from the device, by download), used by an ILoadableHandler.
 */
public interface ILoadableProvider {
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    /** Whether the provider can put the image into the view later, when it is there. */
    boolean canLoadViewLater(View view);

    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    void setHandler(ILoadableHandler handler);

    void setCallback(IProviderCallback callback);

    /** The handler is closed. */
    void onFinish();
}
