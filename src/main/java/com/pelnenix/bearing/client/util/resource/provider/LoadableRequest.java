package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A download of a loadable's image queued in the ImageRequestConsumer.
 */
class LoadableRequest {
    private final ILoadable loadable;
    private final IDrawableProcessor processor;
    private boolean inflateBitmap;

    LoadableRequest(ILoadable loadable, IDrawableProcessor processor) {
        this.loadable = loadable;
        this.processor = processor;
    }

    ILoadable getLoadable() {
        return loadable;
    }

    IDrawableProcessor getProcessor() {
        return processor;
    }

    /** Whether the downloaded image is decoded and handed back to the views waiting for it. */
    boolean isInflateBitmap() {
        return inflateBitmap;
    }

    void setInflateBitmap(boolean inflateBitmap) {
        this.inflateBitmap = inflateBitmap;
    }
}
