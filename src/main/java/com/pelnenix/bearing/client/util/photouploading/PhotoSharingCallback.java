package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Is told by {@link PhotoSharingHandler} how each stage of a photo upload ended.
 */
public interface PhotoSharingCallback {

    /**
     * Passed with each callback to say which request of the upload ended.
     */
    enum PhotoSharingStage {
        RESERVE_SPOT,
        UPLOAD_TO_S3,
        FINALIZE_PHOTO_UPLOAD
    }

    /**
     * Called when a stage's request gets a response. The result type depends on the stage.
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result, PhotoSharingStage stage);

    /**
     * Called instead of didFinishRequest when a stage fails.
     */
    void didFinishWithError(HubError error, PhotoSharingStage stage);
}
