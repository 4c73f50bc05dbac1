package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Gives a provider the bitmap to show while a loadable is downloaded.
 */
public interface IProviderCallback {
    Bitmap getDefaultBitmap(Context context, ILoadable loadable);
}
