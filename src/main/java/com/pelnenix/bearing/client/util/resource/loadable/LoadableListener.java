package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told when the image of a loadable starts, finishes or fails loading.
 */
public interface LoadableListener {
    /**
     * Each call names its loadable, so one listener can follow several loads.
     */
    void didStartLoading(ILoadable loadable);

    void didFinishLoading(ILoadable loadable);

    void didFailLoading(ILoadable loadable);
}
