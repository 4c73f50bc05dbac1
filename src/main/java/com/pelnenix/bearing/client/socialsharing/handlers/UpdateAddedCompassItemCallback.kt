package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.work

/** Takes the server's version of an added note or share into the local item (created again by name on a retry). */
class UpdateAddedCompassItemCallback : HttpDispatch.Callback() {

    override fun onComplete(request: HttpRequestDetails, result: JsonHttpResult, isRetry: Boolean) {
        work("UpdateAddedCompassItemCallback", block = UpdateAddedCompassItemCallbackOnCompleteClosure(request, result))
    }
}
