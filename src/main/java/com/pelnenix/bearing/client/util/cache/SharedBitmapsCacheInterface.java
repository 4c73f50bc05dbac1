package com.pelnenix.bearing.client.util.cache;

/**
 * A screen that shares one in-memory bitmap cache among the image loaders of its views.
 */
public interface SharedBitmapsCacheInterface {
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
