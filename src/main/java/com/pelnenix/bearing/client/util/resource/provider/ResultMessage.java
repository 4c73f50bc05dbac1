package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/**
 * Message back to the UI thread: the request's image is downloaded (and decoded, if a bitmap was expected).
 */
class ResultMessage {
    LoadableRequest request;
    Bitmap bitmap;
    boolean bitmapExpected = true;
}
