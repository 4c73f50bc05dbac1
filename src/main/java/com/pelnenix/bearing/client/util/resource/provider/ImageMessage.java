/*
 * Carries a loadable, the processor that turns its bitmaps into a drawable, and whether the
 * download should be decoded.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Message to the ImageRequestConsumer: download this loadable.
 */
class ImageMessage {
    ILoadable loadable;
    IDrawableProcessor processor;
    boolean inflateBitmap;
}
