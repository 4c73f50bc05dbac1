/*
 * Sends local compass item changes to the server. add posts the item's syncable form to the URI
 * built from its urlType, update puts it to that URI with the item's oid appended, and deleteItem
 * sends a DELETE to the same per-item URI. Each request is marked retryable with the selected
 * event's oid and dispatched with the callback class that handles the reply, while delete passes
 * no callback class. add and update send only when the user is authenticated and otherwise log a
 * warning, but deleteItem sends without checking authentication.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.urlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.CCLogger
import org.json.JSONObject

class NotesSharingHubHandler {

    companion object {

        val TAG = NotesSharingHubHandler::class.java.simpleName

        @JvmStatic
        fun add(compassItem: CompassItem) {
            if (AuthenticationHelper.isAuthenticated()) {
                val uri = CompassUriBuilder(compassItem.urlType).toString()
                val requestBuilder = CompassHttpClient.getInstance()
                        .post(uri, compassItem.syncable, null as JSONObject?)

                // The completion callback is given by class, not by instance, so it keeps no state
                // from this call.
                requestBuilder
                        .retryable(Event.getSelectedEventOid())
                        .dispatch(UpdateAddedCompassItemCallback::class.java)
            } else {
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=" + compassItem)
            }
        }

        @JvmStatic
        fun update(compassItem: CompassItem?) {
            if (AuthenticationHelper.isAuthenticated()) {
                // With authentication and a null item nothing is sent; without authentication a
                // null item is not logged either.
                if (compassItem != null) {
                    val uri = CompassUriBuilder(compassItem.urlType)
                            .appendEncodedPath(compassItem.oid).toString()

                    val requestBuilder = CompassHttpClient.getInstance()
                            .put(uri, compassItem.syncable, null as JSONObject?)

                    // A different callback class is used than in add, so an update reply is
                    // handled apart from an add reply.
                    requestBuilder
                            .retryable(Event.getSelectedEventOid())
                            .dispatch(CleanUpUpdatedCompassItemCallback::class.java)
                }
            } else if (compassItem != null) {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem)
            }
        }

        fun deleteItem(compassItem: CompassItem) {
            val uri = CompassUriBuilder(compassItem.urlType)
                    .appendEncodedPath(compassItem.oid).toString()

            // Both the body and the third argument are null, since a DELETE carries no item data.
            CompassHttpClient.getInstance()
                    .delete(uri, null, null)
                    .retryable(Event.getSelectedEventOid())
                    .dispatch(null)
        }
    }
}
