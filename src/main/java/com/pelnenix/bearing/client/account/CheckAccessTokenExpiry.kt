/*
 * Runs a self-rescheduling background check of the selected event's access token while the app is
 * online and authenticated. Each call to checkWhileOnline cancels the previous loop. If
 * shouldCheckExpiry passes, it launches an IO coroutine that does one of three things: logs out
 * when the refresh token has expired, refreshes an expired access token with an HTTP POST, or
 * waits until the next refresh time and calls itself again. A successful refresh is saved on the
 * shared user instance and announced by a local broadcast. The single job field holds the loop
 * that is currently running.
 */
package com.pelnenix.bearing.client.account

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * The SupervisorJob keeps a failed check from cancelling the whole scope, so later calls can still
 * launch new checks.
 */
object CheckAccessTokenExpiry : CoroutineScope by (CoroutineScope(Dispatchers.IO) + SupervisorJob() + CoroutineName("CheckAccessTokenExpiry")) {

    private var job: Job? = null

    @JvmStatic
    fun checkWhileOnline() {
        // When the running loop calls this itself, the cancel hits that coroutine just before it
        // ends, and the new launch below replaces the reference.
        job?.cancel()

        val event = Event.getSelectedEvent()
        val eventOid = event?.oid
        val loginRequired = event?.isLoginRequired() ?: false

        if (shouldCheckExpiry(eventOid)) {
            job = launch {
                // Without stored token info the loop ends and nothing new is scheduled.
                val accessTokenInfo = User.getInstance().accessTokenInfo ?: return@launch
                if (accessTokenInfo.isRefreshTokenExpired){
                    AuthenticationHelper().logOutOfEvent(eventOid)
                    eventOid?.let{AuthenticationHelper.redirectToLoginPage(it, null, loginRequired)}

                    return@launch
                }

                if (accessTokenInfo.isAccessTokenExpired) {
                    val response = CompassHttpClient.getInstance().post(accessTokenInfo.refreshUrl, null, null as JSONObject?)
                    response.headers()?.put("Refresh-Token", accessTokenInfo.refreshToken)
                    response.setHighPriority()
                    val result: HttpResult = response.waitForResponse()
                    // Only 201 Created with a JSON result counts as a successful refresh. Any
                    // other status sends the user to the login page.
                    if (result.statusCode == HttpURLConnection.HTTP_CREATED && result is JsonHttpResult) {
                        val json = result.json
                        // A null body or an empty event id ends the loop here, and no further
                        // check is scheduled.
                        if (json != null && !eventOid.isNullOrEmpty()) {
                            accessTokenInfo.accessToken = json.optString("accessToken")
                            accessTokenInfo.accessTokenExpiry = json.optLong("accessTokenExpiry")
                            User.getInstance().saveAccessTokenFromSecureLogin(accessTokenInfo, eventOid)
                            broadcastAccessTokenRefreshed(eventOid)

                            val delayMilliseconds = accessTokenInfo.nextRefreshTime
                            delay(delayMilliseconds)
                            checkWhileOnline()
                        }
                    } else{
                        eventOid?.let{AuthenticationHelper.redirectToLoginPage(it, null, loginRequired)}

                        return@launch
                    }
                } else {
                    val delayMilliseconds = accessTokenInfo.nextRefreshTime
                    delay(delayMilliseconds)
                    checkWhileOnline()
                }
            }
        }
    }

    /**
     * All four conditions must hold: the secure_login_flow feature flag, network connectivity, an
     * authenticated user and a non-empty event id. Otherwise checkWhileOnline launches nothing.
     */
    fun shouldCheckExpiry(eventOid: String?): Boolean {
        val featureEnabled = ApplicationSettings.isFeatureEnabled("secure_login_flow")
        return featureEnabled && NetworkAvailabilityCheck.isOnline() && AuthenticationHelper.isAuthenticated() && !eventOid.isNullOrEmpty()
    }

    private fun broadcastAccessTokenRefreshed(eventOid: String?) {
        // Receivers registered with LocalBroadcastManager for this action get the event id whose
        // token was refreshed.
        val intent = Intent("com.pelnenix.accessTokenRefreshed")
        intent.putExtra("eventOid", eventOid)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }
}
