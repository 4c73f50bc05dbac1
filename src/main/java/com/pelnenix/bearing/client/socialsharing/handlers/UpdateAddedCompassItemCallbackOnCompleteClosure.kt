/*
 * Runs as a suspend block after an add request completes: it reads the body that was sent, takes
 * its first key and the oid of the object under that key, finds the local item with that oid, and
 * updates it from the object the server's response holds under the same key.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.update
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Updates the local item with the server's response to the add request
internal class UpdateAddedCompassItemCallbackOnCompleteClosure(
        private val details: HttpRequestDetails,
        private val result: JsonHttpResult
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val body: JSONObject? = details.body()
        if (body != null) {
            // first() throws NoSuchElementException on an empty body; with several keys only the
            // first one returned is used.
            val key: String? = body.keys().asSequence().first()
            val op = body.getJSONObject(key)
            val oid: String? = op?.optString("oid")
            val item = if (oid != null) CompassItem.findFirstByOid(CompassItem::class.java, oid) else null
            // The same key is used for request and response, so the response must wrap the item
            // exactly as the request did.
            val itemJson = result.json?.getJSONObject(key)
            if (itemJson != null && item != null) {
                item.update(itemJson)
            }
        }
    }
}
