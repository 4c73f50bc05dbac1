package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import org.json.JSONObject

/** The server resource of the item's kind. */
val CompassItem.urlType: CompassUriBuilder.UrlType
    get() = when (shareType) {
        CompassItem.ShareType.PHOTO -> CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL
        CompassItem.ShareType.CHECKIN -> CompassUriBuilder.UrlType.V3_CHECKIN_URL
        CompassItem.ShareType.ENTITY -> CompassUriBuilder.UrlType.V3_SHARES_URL
        else -> CompassUriBuilder.UrlType.V3_NOTES_URL
    }

/**
 * Takes the server's version of the item (its oid and fields) and saves it.
 */
fun CompassItem.update(json: JSONObject) {
    val newOid = json.optString("oid", "")
    for (key in json.keys()) {
        if (key != "oid") {
            ObjectJSONSerializer.setValueForObjectWithColumnName(this, if (json.isNull(key)) null else json.get(key), key)
        }
    }
    updatedBy = "S"
    if (newOid.isNotEmpty() && newOid != oid) {
        updateWithNewOid(newOid)
    } else {
        save()
    }
}

/**
 * Deletes the item here and on the server (retried until the server has it).
 */
fun deleteWork(compassItem: CompassItem) {
    val uri = CompassUriBuilder(compassItem.urlType).appendEncodedPath(compassItem.oid).toString()
    CompassHttpClient.getInstance().delete(uri, null, null).retryable(Event.getSelectedEventOid()).dispatch(null)
    compassItem.delete()
}
