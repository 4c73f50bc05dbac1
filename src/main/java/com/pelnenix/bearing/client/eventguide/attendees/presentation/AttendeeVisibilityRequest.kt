/*
 * Shows or hides the current user on an event's attendee list with a PUT to a hide or unhide URL,
 * then syncs the user and saves the returned attendee locally. toggleShowOnAttendeeList reports
 * the start through the callback, runs the request, sync, parsing and save on the IO dispatcher
 * inside the caller's scope, and then reports success or failure. getAttendeeVisibilityUrl picks
 * the path from the show flag and adds the locally stored event secret when there is one.
 */
package com.pelnenix.bearing.client.eventguide.attendees.presentation

import android.text.TextUtils

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.eventguide.sync.UserSync
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.DBContext
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import java.util.Locale

import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Encapsulates presentation work for updating a users visibility on the Attendee List
 */
class AttendeeVisibilityRequest(private val eventOid: String, private val callback: IAttendeeVisibilityCallback?) {

    /**
     * onRequestStart fires before the coroutine is launched; then exactly one of the other two
     * fires inside that coroutine after the IO work finishes.
     */
    interface IAttendeeVisibilityCallback {
        fun onRequestStart()
        fun onRequestFailed()
        fun onRequestSucceeded()
    }

    fun toggleShowOnAttendeeList(show: Boolean, coroutineScope: CoroutineScope) {
        // With no event oid nothing is sent and no callback fires.
        if (TextUtils.isEmpty(eventOid)) {
            return
        }

        callback?.onRequestStart()
        coroutineScope.launch {
            val result = async(Dispatchers.IO) {
                val url = getAttendeeVisibilityUrl(show).toString()
                val result = CompassHttpClient.getInstance().put(url, null as JSONObject?, null as JSONObject?).waitForResponse()

                if (result is JsonHttpResult) {
                    // Sync after a hide or unhide to get updated hidden list
                    val userSync = UserSync()
                    // Because the sync finishes before parsing, success is reported only after the
                    // hidden list has been refreshed.
                    userSync.sync() // Want to sync synchronously

                    // Parse user from result
                    val sortOrder = Attendee.AttendeeSortOrder.get()
                    var attendee: Attendee? = null
                    try {
                        // A parse failure is logged and leaves attendee null, so nothing is saved,
                        // yet success is still reported because that depends only on the result
                        // type.
                        result.json?.let { attendee = Attendee.parseAttendee(it, sortOrder) }
                    } catch (e: JSONException) {
                        CCLogger.error(TAG, "onResponse: ", "failed to parse json from response. response =" + result.json)
                    }

                    // Save user if parsed successfully
                    if (attendee != null) {
                        // Set EventDB version of Attendee if there is one. This will ensure that we don't add a duplicate user.
                        val existingLocalAttendee = Attendee.findFirstByField(Attendee::class.java, "ident", attendee!!.ident, DBContext.EventDb(eventOid))
                        existingLocalAttendee?.let { attendee!!.oid = it.oid }

                        // if user is blocked, they should not be added to the attendee list.
                        if (User.getInstance().isBlockedFromEvent(eventOid)) {
                            // This applies even when show is true, so a blocked user's saved
                            // attendee stays hidden locally.
                            attendee!!.visibleOnAttendeeList = false
                        }
                        attendee!!.save()

                        // Notify change for a hide or unhde
                        val attendeesUri = EventContentProvider.buildEntityUri(eventOid, "attendees").build()
                        // Observers of the event's attendees URI are told to reload once the save
                        // is done.
                        ApplicationDelegate.getContext().contentResolver.notifyChange(attendeesUri, null)
                    }
                }
                result
            }.await()

            // Any result that is not a JSON result, error results included, counts as failure.
            if (result is JsonHttpResult) {
                callback?.onRequestSucceeded()
            } else {
                callback?.onRequestFailed()
            }
        }
    }

    private enum class AttendeeVisibility {
        HIDE,
        UNHIDE;

        companion object {
            fun fromValue(show: Boolean): AttendeeVisibility {
                return if (show) UNHIDE else HIDE
            }
        }
    }

    fun getAttendeeVisibilityUrl(show: Boolean): CompassUriBuilder {
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL)
        // true maps to UNHIDE and false to HIDE, giving path segments "unhide" and "hide";
        // Locale.US keeps the lowercasing from following locale-specific rules, such as the
        // Turkish dotless i.
        url.appendPath(StringUtils.lowerCase(AttendeeVisibility.fromValue(show).name, Locale.US))

        // Get event secret
        val event = SyncObject.findFirstByOid(Event::class.java, eventOid)
        if (event != null) {
            var eventSecret = event.eventSecret
            // An empty secret is treated as missing, so event_secret is sent only when non-empty,
            // and an event not found locally adds no secret at all.
            if (eventSecret != null && eventSecret.isEmpty()) {
                eventSecret = null
            }

            // Add event secret parameter if there is one
            if (eventSecret != null) {
                url.appendQueryParameter("event_secret", eventSecret)
            }
        }

        return url
    }

    companion object {
        // Logging
        private const val TAG = "AttendeeVisibilityRequest"
    }
}
