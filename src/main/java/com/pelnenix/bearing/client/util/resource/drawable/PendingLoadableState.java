package com.pelnenix.bearing.client.util.resource.drawable;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

import java.lang.ref.WeakReference;

/**
 * What a placeholder drawable waits for: the loadable, the view it goes into and the processor for the result.
 */
public class PendingLoadableState {
    public ILoadable loadable;
    /**
     * Held weakly so a pending load doesn't keep a discarded view alive. get() may return null by
     * the time the load ends.
     */
    public WeakReference<View> viewRef;
    public IDrawableProcessor processor;
}
