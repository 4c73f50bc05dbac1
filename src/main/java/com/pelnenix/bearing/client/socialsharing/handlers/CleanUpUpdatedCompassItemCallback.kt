package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.util.coroutines.work

/** Deletes the local note or share that the server no longer has (created again by name on a retry). */
class CleanUpUpdatedCompassItemCallback : HttpDispatch.Callback() {

    override fun onError(request: HttpRequestDetails, error: ErrorHttpResult, isRetry: Boolean) {
        work("CleanUpUpdatedCompassItemCallback", block = CleanUpUpdatedCompassItemCallbackOnErrorClosure(error, request))
    }
}
