/*
 * Handles a broadcast that carries an event oid. It asks UserExtensions to add an access token to
 * cookies for that event and the receiver's base URL.
 */
package com.pelnenix.bearing.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelnenix.bearing.client.model.UserExtensions

class AccessTokenRefreshReceiver(private val baseUrl: String) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        val eventOid = intent.getStringExtra("eventOid")
        // If the intent is null, or the extra or the base URL is missing or empty, the broadcast
        // is ignored.
        if (eventOid.isNullOrEmpty() || baseUrl.isEmpty()) {
            return
        }

        UserExtensions.addAccessTokenToCookies(eventOid, baseUrl)
    }
}
