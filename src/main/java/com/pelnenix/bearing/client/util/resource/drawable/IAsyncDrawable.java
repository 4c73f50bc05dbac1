package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * A placeholder drawable shown while its images are downloaded; it knows what it waits for.
 */
public interface IAsyncDrawable {
    PendingLoadableState getPendingLoadableState();
}
