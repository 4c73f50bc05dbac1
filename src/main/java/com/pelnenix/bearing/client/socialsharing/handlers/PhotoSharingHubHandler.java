/*
 * Shares a photo attached to a CompassItem through a three-step server exchange. add checks login
 * and connectivity, then reserveSpot posts the photo metadata to create a record. The response
 * supplies the photo oid, an upload form and a finish target, and uploadPhoto passes the form to
 * ImageUploadHandler. After the upload, finalizePhoto PUTs the item's data to the finish target on
 * a background thread, logs a share action and polls the returned thumbnail URL until it serves a
 * JPEG or the attempt limit is hit. The item's attachment status and the delegate are updated on
 * failures and at completion, while update sends changes to an existing photo through
 * CompassHubHandler.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSharingHubHandler {

	public static final String TAG = "PhotoSharingHubHandler";
	
	/**
	 * Written by finalizePhoto's background task and read in its onPostExecute and by
	 * waitForThumbnail, so it holds the last thumbnail URL parsed by this instance.
	 */
	String thumbnailUrl;
	/**
	 * Counts thumbnail checks over the lifetime of this instance and is never reset, so the
	 * polling limit in waitForThumbnail is shared by every photo finalized through the same
	 * handler.
	 */
	int attempts;
	
	private CompassHubHandler handler = new CompassHubHandler();
	
	public void add(final CompassItem compassItem,
                    final HttpClientResultCallback delegate,
                    final String metricsContext) {
		if(compassItem == null){
			CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
			return;
		}
		// Being logged out or offline marks the attachment as failed and returns without calling
		// the delegate.
		if(AuthenticationHelper.isAuthenticated()){
			final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
			if(!NetworkAvailabilityCheck.isNetworkAvailable()){
				compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
				CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
				return;
			}
			
			// Reserve a photo record on the platform for later population with finish callback
			reserveSpot(uriBuilder, compassItem, delegate, metricsContext);
		}else{
			compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
			CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
		}
	}

    /*
     * Fills toPopulate with photo data based on a compass item
     *
     * if there's no errors while creating JSONData then true is returned.
     */
    private static boolean getPhotoData(final JSONObject toPopulate, final CompassItem compassItem) {
        try{
            JSONObject photoData = new JSONObject();
            photoData.put("caption", compassItem.getMessage());
            photoData.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photoData.put("entity_oid", compassItem.getEntityRecordOid());

            // Nests the fields under a photo key, replacing any existing photo entry, so the same
            // helper builds both the reserve POST body and the finish PUT body.
            toPopulate.put("photo", photoData);
            return true;
        }catch (JSONException e){
            CCLogger.error(TAG, "getPhotoData", String.format("Exception occurred while creating photo data, message : %s", e.getMessage()), e);
        }

        return false;
    }

	/*
	 * Creates a photo record on the platform and then starts the image upload
	 */
	void reserveSpot(final CompassUriBuilder uri,
			         final CompassItem compassItem, 
			         final HttpClientResultCallback delegate,
                     final String metricsContext) {
		String urlStr = uri.toString();

        HttpClientResultCallback callback = new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
                if(delegate != null){
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object results) {
                // once we get back a response from the service
                // we need to upload the image
                uploadPhoto(results, compassItem, delegate, metricsContext);
            }

            @Override
            public void didFinishWithError(HubError error) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if(delegate != null){
                    delegate.didFinishWithError(error);
                }
            }
        };

        JSONObject json = new JSONObject();

        // If building the photo data fails, the POST is skipped, and neither the delegate nor the
        // item's status is touched.
        if(getPhotoData(json, compassItem)){
            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            httpClient.post(urlStr, json, callback);
        }
	}

	private void uploadPhoto(final Object results,
                             final CompassItem compassItem,
                             final HttpClientResultCallback delegate,
                             final String metricsContext) {
		// A null response is only logged; the item's status and the delegate are left as they
		// were.
		if (results == null) {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            return;
        }
		
		try {
            // Expects photo.oid, _upload_form and _finish_form.target in the response; a missing
            // key throws JSONException, which the catch below only logs.
            JSONObject jsonObject = JSONObjectInstrumentation.init(results.toString());
            JSONObject photoObject = jsonObject.getJSONObject("photo");
            final String photoId = photoObject.getString("oid");

            JSONObject uploadForm = jsonObject.getJSONObject("_upload_form");
            final String finishForm = jsonObject.getJSONObject("_finish_form").getString("target");

            HttpClientResultCallback callback = new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                    if(delegate != null){
                        delegate.didStartRequest();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if(delegate != null){
                        delegate.didFinishWithError(error);
                    }
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object results) {
                    // Runs on the main thread from ImageUploadHandler's onPostExecute, which is
                    // why finalizePhoto starts its own background task for the blocking PUT and
                    // polling.
                    finalizePhoto(finishForm, photoId, compassItem, delegate, metricsContext);
                }
            };

            if(compassItem != null) {
                ImageUploadHandler.upload(uploadForm, compassItem.getAttachmentPath(), callback);
            }
        } catch (Exception e){
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
        }

	}

    private static void logPhotoSocialShareMetrics(final String photoOid, final String metricsContext) {
        TrackedParameterMap actionEntityTrackedParameterMap = new TrackedParameterMap();
        actionEntityTrackedParameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        actionEntityTrackedParameterMap.put(TrackedParameterType.NETWORK, SocialNetwork.COMPASS.name());
        actionEntityTrackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, photoOid);
        actionEntityTrackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, TrackedParameterValue.SOCIAL_SHARE_PHOTO);
        actionEntityTrackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, metricsContext);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, actionEntityTrackedParameterMap);
    }

    static CompassHttpResult linkPhotoWithCompassItem(final String finalizeTarget,
                                                      final String photoId,
                                                      final CompassItem compassItem,
                                                      final String metricsContext) {
        // Starts from whatever getSyncable returns and adds the nested photo object; an item
        // without syncable data gets a fresh object.
        JSONObject updateParams = compassItem.getSyncable();
        if (updateParams == null) {
            updateParams = new JSONObject();
        }

        if(getPhotoData(updateParams, compassItem)){
            // The share is logged before the PUT is sent, so it is recorded even if the request
            // then fails.
            logPhotoSocialShareMetrics(photoId, metricsContext);
            // This is a blocking call, which is why it is made from finalizePhoto's
            // doInBackground.
            return CompassHttpClient.getInstance().synchronousPut(finalizeTarget, updateParams);
        }

        // Failed to get photo data
        return null;
    }

	private void finalizePhoto(final String finalizeUrl,
                               final String photoId,
                               final CompassItem compassItem,
                               final HttpClientResultCallback delegate,
                               final String metricsContext) {

        AsyncTask<Void, Void, CompassHttpResult> task = new AsyncTask<Void, Void, CompassHttpResult>() {

            @Override
            protected CompassHttpResult doInBackground(Void... params) {
                CompassHttpResult result = linkPhotoWithCompassItem(finalizeUrl, photoId, compassItem, metricsContext);
                // waiting for the thumbnail to generate
                // here before declaring the photo as "finished"
                // as the model doesn't do this for us
                if(result != null){
                    // Stored in the field so onPostExecute can read it; a response without
                    // photo.asset_thumb_url yields null and skips polling.
                    thumbnailUrl = parseThumbnailUrl(result.getJSONObject());
                    if(thumbnailUrl != null){
                        waitForThumbnail();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(CompassHttpResult result) {
                // Success is judged by thumbnailUrl being set rather than by the PUT status, so
                // the item is marked uploaded even if polling gave up before the thumbnail served
                // a JPEG.
                if(compassItem != null && thumbnailUrl != null){
                    compassItem.setImageUrl(thumbnailUrl);
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADED);
                    if(delegate != null) {
                        delegate.didFinishRequest(result.getStatus(), null, null);
                    }
                } else {
                    if(compassItem != null) {
                        compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    }
                    if(delegate != null) {
                        // A failed PUT or a missing thumbnail is reported with the same timeout
                        // code that ImageUploadHandler uses for upload failures.
                        delegate.didFinishWithError(new HubError(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT));
                    }
                }
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
	}
	
	final String parseThumbnailUrl(JSONObject json){
		try {
            JSONObject photoObject = json.getJSONObject("photo");
            String thumbnailUrl = photoObject.getString("asset_thumb_url");
			return BucketUtil.parseThumbBucketFlag(thumbnailUrl);
		} catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
		}
		return null;
	}
	
	public static boolean isJPEG(String contentType){
		boolean isJpeg = false;
		// Only an exact image/jpeg matches; a value carrying parameters, such as
		// image/jpeg;charset=binary, does not.
		if(contentType != null && contentType.equals("image/jpeg")){
			isJpeg = true;
		}
		return isJpeg;
	}
	
	private static String getContentType(String thumbnailUrl) throws IOException{
		URL url = new URL(thumbnailUrl);
		HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
		
		// A HEAD request returns only headers, so the thumbnail's type can be checked without
		// downloading the image.
		connection.setRequestMethod("HEAD");
		connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        String deviceUdid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if(deviceUdid != null){
            connection.setRequestProperty("Udid", deviceUdid);
        }
		
		connection.connect();
		// Gives the response's Content-Type header, or null when the server sends none.
		return connection.getContentType();
	}
	
	/**
	 * Polls the thumbnail url until it serves a JPEG, giving up after a limited
	 * number of attempts.
	 */
	final void waitForThumbnail(){
		// A failed HEAD request leaves contentType null, which counts as not JPEG and still uses
		// up an attempt.
		String contentType = null;
		try {
			contentType = getContentType(thumbnailUrl);
		} catch (MalformedURLException e) {
			CCLogger.error(TAG, "waitForThumbnail", "Malformed url: " + e.getMessage(), e);
		} catch (IOException e) {
			CCLogger.error(TAG, "waitForThumbnail", "IOException: %e" + e.getMessage(), e);
		}
		
		// The post-increment compares the old count, so starting from 0 the content type is
		// checked up to seven times with six 5-second sleeps between checks, about 30 seconds at
		// most; once attempts reaches 6, later calls check once and return.
		if(attempts++ < 6){
			if(!isJPEG(contentType)){
				try {
					Thread.sleep(5000L);
					// Recurses instead of looping; the depth is bounded by the attempt limit.
					waitForThumbnail();
				} catch (InterruptedException e) {
					
				}
			}
		}
	}

    public void update(CompassItem compassItem, HttpClientResultCallback delegate) {
        // A logged-out user or a null item returns without calling the delegate; only the
        // logged-out case with an item is logged.
        if(!AuthenticationHelper.isAuthenticated() || compassItem == null){
            if(compassItem != null){
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
            }
            return;
        }

        final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
        // Appends the item's oid to the photo upload URL so the update targets that existing photo
        // record.
        uriBuilder.appendEncodedPath(compassItem.getOid());

        handler.doUpdate(uriBuilder.toString(), compassItem, delegate, false);
    }
}
