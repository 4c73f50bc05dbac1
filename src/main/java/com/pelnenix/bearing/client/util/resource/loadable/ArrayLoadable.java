package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Several images drawn as one drawable by a processor (e.g. the states of a button, the layers of a rating bar).
 * Entries may be null.
 */
public class ArrayLoadable extends BaseLoadable {
    private final IDrawableProcessor processor;
    private final ILoadable[] loadables;

    public ArrayLoadable(IDrawableProcessor processor, ILoadable... loadables) {
        this.processor = processor;
        this.loadables = loadables;
    }

    public ILoadable[] getLoadables() {
        return loadables;
    }

    public IDrawableProcessor getProcessor() {
        return processor;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    /** Whether every image of the array is there. */
    @Override
    public boolean exists() {
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isBundled() {
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.isBundled()) {
                return false;
            }
        }
        return true;
    }
}
