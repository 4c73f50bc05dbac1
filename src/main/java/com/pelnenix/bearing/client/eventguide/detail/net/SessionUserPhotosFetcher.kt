package com.pelnenix.bearing.client.eventguide.detail.net

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the photos associated to a Session.  Be sure to register to the
 * LocalBroadcastManager for the "com.pelnenix.fetchPhotosFinished" action to receive the list or an error.
 *
 * On success
 * - "com.pelnenix.fetchPhotosAssets" - the list of assets for the Session.
 * On Error
 * - "com.pelnenix.fetchPhotosError" - the error message that occurred.
 */
class SessionUserPhotosFetcher : CoroutineScope by CoroutineScope(Dispatchers.getIO()) + Job() + CoroutineName("SessionUserPhotosFetcher") {
    companion object {
        private const val TAG = "SessionUserPhotosFetcher"
    }

    /**
     * Fetches the photos for the given Session oid
     *
     * @param sessionOid - the Session oid
     */
    fun fetchPhotosFor(sessionOid: String?) = launch {
        // A null or blank oid is reported as an error and no request is made; the check also
        // smart-casts sessionOid to String below.
        if (sessionOid.isNullOrBlank()) {
            notifyOfError("Failed to fetch photos - invalid session oid")
            return@launch
        }

        val httpResult = CompassHttpClient.getInstance()
                .get(getUrlForOid(sessionOid), null, null).waitForResponse()

        if (httpResult is JsonHttpResult) {
            // A JSON result with a null body sends no broadcast, and neither does a result that is
            // neither JSON nor an error.
            httpResult.json?.apply {
                parsePhotos(httpResult.json)
            }
        } else if (httpResult is ErrorHttpResult) {
            // Falls back to a generic message when the error has no hub message.
            val errorMessage = httpResult.error?.hubErrorMessage?: "Unexpected Error"
            CCLogger.error(TAG, "fetchPhotosFor", "Failed to fetch photos, hubError : $errorMessage")
            notifyOfError(errorMessage)
        }
    }

    private fun notifyOfSuccess(assets: ArrayList<Asset>) {
        val broadcast = Intent()
        broadcast.action = "com.pelnenix.fetchPhotosFinished"
        broadcast.putParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets", assets)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcast)
    }

    /**
     * Errors go out under the "com.pelnenix.fetchPhotosFailed" action, not the success action.
     */
    private fun notifyOfError(error: String) {
        val broadcast = Intent()
        broadcast.action = "com.pelnenix.fetchPhotosFailed"
        broadcast.putExtra("com.pelnenix.fetchPhotosError", error)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcast)
    }

    /**
     * Parses the result into a list of assets and posts the value to the caller.
     *
     * @param result the result to parse.
     */
    private fun parsePhotos(result: JSONObject) {
        // All or nothing: one missing or mistyped field in any photo throws JSONException, and the
        // whole list is dropped for an error broadcast.
        try {
            val photos = result.getJSONArray("photos")
            // Presized to the number of photos, which is the final size on success.
            val assets = ArrayList<Asset>(photos.length())
            for (i in 0 until photos.length()) {
                val photo = photos.getJSONObject(i)
                assets.add(jsonToAsset(photo))
            }
            notifyOfSuccess(assets)
        } catch (e: JSONException) {
            val errorText = "Unable to parse photos for result = $result"
            CCLogger.error(TAG, "parsePhotos", errorText, e)

            notifyOfError(errorText)
        }
    }

    /**
     * @param sessionOid the Session oid being requested
     * @return the url string for the session
     */
    private fun getUrlForOid(sessionOid: String): String {
        // The session oid is appended as a path segment to the gallery URL.
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL).appendPath(sessionOid).build().toString()
    }


    /**
     * Builds an Asset from the [JSONObject] and returns the asset.
     *
     * @param photo - the JSONObject representation of a photo
     * @return the Asset representation for the information provided.
     */
    private fun jsonToAsset(photo: JSONObject): Asset {
        val asset = Asset()
        asset.oid = photo.getString("oid")
        // Every fetched photo is typed "IMAGE_USER"; the payload does not set the type.
        asset.assetType = "IMAGE_USER"
        asset.assetUrl = photo.getString("asset_url")
        asset.assetPath = photo.getString("asset_path")
        asset.thumbnailUrl = photo.getString("asset_thumb_url")
        asset.thumbnailPath = photo.getString("asset_thumb_path")
        asset.caption = photo.getString("caption")
        asset.entityRecordOid = photo.getString("entity_oid")
        asset.entityTableName = photo.getString("entity_type")
        asset.createdAt = DateUtility.stringToDate(photo.getString("created_at"))
        asset.updatedAt = DateUtility.stringToDate(photo.getString("updated_at"))
        return asset
    }
}
