package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Rect;

/**
 * <p>
 * This class is a Sized implementation of ILoadable
 * </p>
 *
 *
 */
public class SizedLoadable extends PendingLoadable {
    @SuppressWarnings("unused")
    private static final String TAG = SizedLoadable.class.getSimpleName();

    /**
     * Null until setSize is called; the width and height getters report 0 while it is null.
     */
    Rect size = null;

    /**
     * Package-visible and not assigned in this class; while it is null, the load events below are
     * dropped.
     */
    LoadableListener _callback = null;

    public SizedLoadable(ILoadable themedLoadable, ILoadable fallbackLoadable,
                         int width, int height) {
        this(themedLoadable, fallbackLoadable);
        this.setSize(width, height);
    }

    public SizedLoadable(ILoadable themedLoadable, ILoadable fallbackLoadable) {
        super(themedLoadable, fallbackLoadable);
    }

    public void setSize(int width, int height) {
        // The Rect starts at the origin, so width() and height() return the given values
        // unchanged, with no clamping. For example, a width of -5 reads back as -5.
        this.size = new Rect(0, 0, width, height);
    }

    /**
     * Gets the height of the loadable, or 0 if no size was set.
     *
     * @return height
     */
    public int getHeight() {
        return (this.size == null ? 0 : this.size.height());

    }

    /**
     * Gets the width of the loadable, or 0 if no size was set.
     *
     * @return width
     */
    public int getWidth() {
        return (this.size == null ? 0 : this.size.width());
    }

    /**
     * Gets the LoadableCallBack
     *
     * @return callback listener
     */
    public LoadableListener getLoadableCallBack() {
        return (this._callback);
    }

    /**
     * Forwards the didStartLoad event to the callback, if any.
     */
    @Override
    public void didStartLoad(boolean cached) {
        // Replaces the PendingLoadable forwarding: the themed loadable is not notified, and the
        // cached flag is not passed on.
        if (this.getLoadableCallBack() != null) {
            this.getLoadableCallBack().didStartLoading(this);
        }
    }

    /**
     * Forwards the didFinishLoad event to the callback, if any.
     */
    @Override
    public void didFinishLoad(boolean cached) {
        if (this.getLoadableCallBack() != null) {
            this.getLoadableCallBack().didFinishLoading(this);
        }
    }

    /**
     * Forwards the didFailLoad event to the callback, if any.
     */
    @Override
    public void didFailLoad(boolean cached) {
        if (this.getLoadableCallBack() != null) {
            this.getLoadableCallBack().didFailLoading(this);
        }

    }

    /**
     * Inherits the tintable property from the parent themed loadable.
     */
    @Override
    public boolean isTintable() {
        return (_themed != null && _themed.isTintable());
    }

}
