package com.pelnenix.bearing.client.eventguide.messaging.api

import android.text.TextUtils

import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class contains API methods that handle messaging actions
 */
class MessagingAPI {
    /**
     * Get all subscriptions related to the current device
     *
     * @return MessagingSubscriptions
     */
    fun getSubscriptions(): MessagingSubscriptions? {
        // With no network this returns null without making a request. It also returns null on
        // every failure, so callers cannot tell being offline from a server error.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }

        val url = buildRequestSubscriptionsUrl()
        val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()

        // Any status other than 200 counts as a failure. A 200 without a JSON body is logged as a
        // warning and also yields null.
        if (result.statusCode != 200) {
            CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions, status = " + result.statusCode)
        } else if (result is JsonHttpResult && result.json != null) {
            return MessagingSubscriptions(result.json)
        } else {
            CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = " + result)
        }

        return null
    }

    /**
     * Request a channel for the two given users
     *
     * @param user1 The first user's oid
     * @param user2 The second user's oid
     * @return MessagingChannel
     */
    fun requestChannel(user1: String, user2: String): MessagingChannel? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }

        // Both oids are required. If either is empty, null is returned and nothing is sent.
        if (TextUtils.isEmpty(user1) || TextUtils.isEmpty(user2)) {
            CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty, user1 = $user1, user2 = $user2")
            return null
        }

        val url = buildRequestChannelUrl()

        try {
            // User oids
            val requestJsonObject = JSONObject().apply {
                // The body is {"user_oids": [user1, user2], "device_id": ...}, with the oids in
                // the order they were passed.
                put("user_oids", JSONArray().apply {
                    put(user1)
                    put(user2)
                })

                put("device_id", PreferencesHelper.getDeviceId())
            }
            val result = CompassHttpClient.getInstance().put(url, requestJsonObject, null as JSONObject?).waitForResponse()

            if (result.statusCode != 200) {
                CCLogger.error(TAG, "requestChannel", "Failed to request channel, status = " + result.statusCode)
            } else if (result is JsonHttpResult && result.json != null) {
                return MessagingChannel(result.json)
            } else if (result is ErrorHttpResult) {
                CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = " + result)
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", e)
        }

        return null
    }

    /**
     * Block a user from messaging another user.
     *
     * @param channelOid The channelOid that the two users are in
     * @param userOid    The user we want to block
     */
    fun block(channelOid: String, userOid: String, on: Boolean): Boolean {
        val url = buildBlockUrl()

        try {
            val jsonData = JSONObject().apply {
                put("channel_oid", channelOid)
                put("user_oid", userOid)
                // Passing true blocks the user and passing false unblocks them, using the same
                // endpoint and body shape.
                put("block", on)

                put("device_id", PreferencesHelper.getDeviceId())
            }
            val result = CompassHttpClient.getInstance().put(url, jsonData, null as JSONObject?).waitForResponse()

            // Success requires both status 200 and a result that is not an ErrorHttpResult. Any
            // other outcome returns false.
            if (result.statusCode != 200 || result is ErrorHttpResult) {
                CCLogger.error(TAG, "block", "Failed to block user = "
                        + userOid
                        + " for channelOid = "
                        + channelOid
                        + ", status = "
                        + result.statusCode)
            } else {
                return true
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "block", "Failed to block user = "
                    + userOid
                    + " for channelOid = "
                    + channelOid, e)
        }

        return false
    }

    /**
     * Carbon copy our messages.  Sending an identical message to V3.
     *
     * @param text         The message the sender is sending
     * @param senderOid    The user sending the message
     * @param senderName   The name of the user sending the message
     * @param receiverOid  The user receiving the message
     * @param receiverName The name of the user receiving the message
     * @param sendDate     The date the message was sent as a string
     * @return True if the request returned status 200
     */
    fun carbonCopy(text: String, senderOid: String, senderName: String, receiverOid: String, receiverName: String, sendDate: String): Boolean {
        try {
            val url = buildCarbonCopyUrl()

            val jsonData = JSONObject().apply {
                put("text", text)
                put("sender_oid", senderOid)
                put("sender_name", senderName)
                put("receiver_oid", receiverOid)
                put("receiver_name", receiverName)
                put("send_date", sendDate)
            }
            val result = CompassHttpClient.getInstance().post(url, jsonData, null as JSONObject?).waitForResponse()

            // Only the status code decides the result, and the response body is never read. A 200
            // returns true.
            if (result.statusCode != 200) {
                CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = " + result.statusCode)
            } else {
                return true
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message", e)
        }

        return false
    }

    /**
     * Create the messaging request channel url
     *
     * @return The url to post to when requesting a new channel
     */
    private fun buildRequestChannelUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS).toString()
    }

    /**
     * Create the request subscription url
     *
     * @return url
     */
    private fun buildRequestSubscriptionsUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS)
                .appendQueryParameter("device_id", PreferencesHelper.getDeviceId())
                .toString()
    }

    /**
     * Build the block url
     *
     * @return url
     */
    private fun buildBlockUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK).toString()
    }

    /**
     * Build carbon copy url
     *
     * @return url
     */
    private fun buildCarbonCopyUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CARBON_COPY).toString()
    }

    companion object {
        private val TAG = "MessagingAPI"
    }
}
