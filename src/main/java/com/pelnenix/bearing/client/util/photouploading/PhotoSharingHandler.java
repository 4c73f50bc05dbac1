/*
 * Uploads a photo in three network stages, each started from the success callback of the one
 * before: a POST to the caller's URL reserves a spot, the reply's upload form drives
 * ImageUploadHandler to send the file, and the reply's finish form names a request that finalizes
 * it. Every success and error is passed to the optional delegate, tagged with its
 * PhotoSharingStage, so a caller can tell where the chain stopped. Only the success callbacks
 * start the next stage, so an error at any stage ends the chain.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.handlers.ImageUploadHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

public class PhotoSharingHandler
{
    public static final String TAG = "PhotoSharingHandler";
    
    /**
     * Returns as soon as the reservation POST is sent; all results, including those of the later
     * stages, reach the delegate asynchronously.
     */
    public void uploadPhoto(String url, JSONObject jsonObject, final String photoPath, final PhotoSharingCallback delegate)
    {
        //hit the url to reserve a spot for the uploading photo
        HttpClientResultCallback httpClientResultCallback = new HttpClientResultCallback()
        {

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                if (delegate != null)
                    delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);

                // The delegate is told before the next stage starts, and the raw reply is handed
                // on unparsed; the upload form inside it is read there.
                uploadPhotoUsingUploadForm(result, photoPath, delegate);

            }

            @Override
            public void didFinishWithError(HubError error)
            {
                if (delegate != null)
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
            }

            @Override
            public void didStartRequest()
            {
            }
        };

        CompassHttpClient.getInstance().post(url, jsonObject, httpClientResultCallback);
    }

    /**
     * Expects result to be JSON text holding "_upload_form" and "_finish_form" objects; a missing
     * key makes getJSONObject throw, which the catch below reports as a generic error at the
     * UPLOAD_TO_S3 stage.
     */
    protected void uploadPhotoUsingUploadForm(Object result, final String photoPath, final PhotoSharingCallback delegate)
    {
        if (result == null)
        {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
            return;
        }

        try
        {
            //we have received the upload form for the photo the user is trying to upload
            JSONObject response = new JSONObject(result.toString());
            JSONObject uploadForm = response.getJSONObject("_upload_form");
            // Final so the upload callback below can read it once the file has been sent.
            final JSONObject finishForm = response.getJSONObject("_finish_form");

            //upload the photo using the upload form
            ImageUploadHandler.upload(uploadForm, photoPath, new HttpClientResultCallback()
            {

                @Override
                public void didFinishWithError(HubError error)
                {
                    if (delegate != null)
                        delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
                {
                    if (delegate != null)
                        delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);

                    //finish uploading the photo by hitting a callback url
                    String url = finishForm.optString("target");
                    // optJSONObject gives null and optString gives "" when a key is absent, so a
                    // finish form without "method" falls through to POST in finalizePhoto.
                    JSONObject jsonObject = finishForm.optJSONObject("params");
                    String method = finishForm.optString("method");
                    finalizePhoto(url, jsonObject, method, delegate);
                }

                @Override
                public void didStartRequest()
                {

                }

            });
        }
        catch (Exception e)
        {
            // Any exception here, from parsing or from starting the upload, is reported to the
            // delegate as a generic error rather than thrown to the caller.
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
        }
    }

    protected void finalizePhoto(String url, JSONObject jsonObject, String method, final PhotoSharingCallback delegate)
    {
        HttpClientResultCallback httpClientResultCallback = new HttpClientResultCallback()
        {

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                if (delegate != null)
                    delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                if (delegate != null)
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
            }

            @Override
            public void didStartRequest()
            {
            }
        };

        // The method match ignores case, so "put" or "Put" sends a PUT; null, "" or any other
        // value sends a POST.
        if (method != null && method.equalsIgnoreCase("PUT"))
            CompassHttpClient.getInstance().put(url, jsonObject, httpClientResultCallback);
        else
            CompassHttpClient.getInstance().post(url, jsonObject, httpClientResultCallback);
    }

    /**
     * Builds a GENERIC_EXCEPTION HubError with a fixed message and reports it only if a delegate
     * is set.
     */
    private void sendGenericError(PhotoSharingCallback delegate, PhotoSharingCallback.PhotoSharingStage stage)
    {
        HubError error = new HubError();
        error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        error.setHubErrorMessage("the result is null when reserving a spot");

        if (delegate != null)
            delegate.didFinishWithError(error, stage);
    }
}
