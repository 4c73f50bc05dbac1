/*
 * Fetches one page of comments for a feed item and keeps the paging links from the response so
 * callers can ask for the next page. fetchComments checks its inputs, turns connection failures
 * and some status codes into exceptions, parses the data array into ShareComment objects and
 * stores the links object that next and hasNext read. hubError holds the error of the last error
 * result and is reset to null by any other result.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import android.text.TextUtils

import com.android.volley.NoConnectionError
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException

import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.concurrent.TimeoutException

import org.json.JSONException
import org.json.JSONObject

/**
 * CommentListModel provides functionality to fetch comment on feedItem based on next comment url fetched
 */
class CommentListModel {

    /**
     * Replaced only when a response's JSON has a data array, so a response without one leaves the
     * previous page's links in place.
     */
    private var links: JSONObject? = null

    //Only State
    var hubError: HubError? = null
        private set

    val next: String?
        get() {
            var nextUrl: String? = null
            // Because hasNext rejects an empty next entry, this returns either a non-empty URL or
            // null.
            if (hasNext()) {
                links?.let {
                    nextUrl = it.optString(LINKS_NEXT)
                }
            }
            return nextUrl
        }

    /**
     * Fetch comment on particular feedItem for url
     *
     * @param url string to fetch comments
     * @param commentValuesModel  container to hold a feedItem that is being commented
     * @return list of ShareComment
     */
    @Throws(CommentServerException::class, NoConnectionError::class)
    fun fetchComments(url: String, commentValuesModel: CommentValuesModel?): ArrayList<ShareComment> {

        // A missing model, feed item, feed item object or url fails before any request is sent.
        if (commentValuesModel == null || commentValuesModel.feedItem == null || commentValuesModel.feedItem?.`object` == null) {
            throw CommentServerException()
        }

        if (TextUtils.isEmpty(url)) {
            throw CommentServerException()
        }

        val hubHttpResult = CompassHttpClient.getInstance().get(url, null, null as JSONObject?).waitForResponse()

        // Connection and timeout failures become NoConnectionError so callers can tell offline
        // from server failure; other errors go on to the status check.
        if (hubHttpResult is ErrorHttpResult) {
            hubHttpResult.error?.exception?.let { exception ->
                if (exception is NoConnectionError || exception is TimeoutException) {
                    throw NoConnectionError(hubHttpResult.error!!.exception)
                }
            }
        }

        val statusCode = hubHttpResult.statusCode

        // Only 404, 500 and 501 throw here; other statuses, including other 5xx codes, reach the
        // result handling below.
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND ||
                statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {

            throw CommentServerException(statusCode)
        }

        val commentList = ArrayList<ShareComment>()

        // An error result yields an empty list with its error kept in hubError.
        hubError = when (hubHttpResult) {
            is ErrorHttpResult -> {
                hubHttpResult.error
            }
            is JsonHttpResult -> {
                // If the third of five items fails to parse, the first two are returned and links
                // stays as it was, since it is assigned only after the loop.
                try {
                    hubHttpResult.json?.let { json ->
                        if (json.has(DATA)) {
                            val shareCommentJSONArray = json.getJSONArray(DATA)
                            for (i in 0 until shareCommentJSONArray.length()) {
                                val shareCommentJSON = shareCommentJSONArray.getJSONObject(i)
                                commentList.add(ShareComment(shareCommentJSON))
                            }
                            links = if (json.has(LINKS)) json.getJSONObject(LINKS) else null
                        }
                    }
                } catch (e: JSONException) {
                    // Return the comments parsed so far
                }
                null
            }
            else -> null
        }

        return commentList
    }

    fun hasNext(): Boolean {
        return links?.let { !TextUtils.isEmpty(it.optString(LINKS_NEXT)) }?: false
    }

    companion object {

        // JSON API
        const val DATA: String = "data"
        const val LINKS: String = "links"
        private const val LINKS_NEXT: String = "next"
    }
}
