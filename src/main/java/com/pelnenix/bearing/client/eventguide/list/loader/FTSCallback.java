package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Told by a loader handler when its loader delivers (a cursor or a model) or is reset.
 */
public interface FTSCallback {

    void onLoaderResult(Object result);

    void onLoaderReset();
}
