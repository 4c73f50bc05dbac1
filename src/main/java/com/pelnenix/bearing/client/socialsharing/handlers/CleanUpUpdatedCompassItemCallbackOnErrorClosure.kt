/*
 * Runs as a suspend block after a failed request: only for an ITEM_NOT_FOUND status code, it reads
 * the body that was sent, takes the object under its first key, finds the local item with that
 * object's oid and deletes it.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// When the server reports the item as not found, the local copy of the item is deleted
internal class CleanUpUpdatedCompassItemCallbackOnErrorClosure(
        private val errorResult: ErrorHttpResult,
        private val details: HttpRequestDetails
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (HubError.HubErrorCode.ITEM_NOT_FOUND == errorResult.error?.statusCode) {
            val body: JSONObject? = details.body()
            if (body != null) {
                // first() throws NoSuchElementException on a body with no keys, and with several
                // keys only the first one returned is used.
                val key: String? = body.keys().asSequence().first()
                // getJSONObject throws JSONException if the value under the key is not a JSON
                // object.
                val op = body.getJSONObject(key)
                val oid: String? = op?.optString("oid")
                val item = if (oid != null) CompassItem.findFirstByOid(CompassItem::class.java, oid) else null
                if (item != null) {
                    item.delete()
                }
            }
        }
    }
}
