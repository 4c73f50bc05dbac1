package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.FeedItem

/**
 * Sends a Broadcast so ActitivyFeedFlagRequestBroadcastListener can update the state of maintained FeedItem
 * @param feedItem - FeedItem that previously registered with ActivityFeedFlagRequest
 */
internal fun broadcastFeedItemForFlagResult(feedItem: FeedItem) {

    // The action and extra key must match what the listener registers for and reads.
    // LocalBroadcastManager delivers only inside this app's process.
    val broadcastIntent = Intent("com.pelnenix.activityfeed.feedItemFlagChanged")
    broadcastIntent.putExtra("changedFeedItemFlag", feedItem)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcastIntent)
}

/**
 * Sends a Broadcast so ActitivyFeedFlagRequestBroadcastListener can update the state of maintained ShareComment
 * @param shareComment ShareCommet - ShareComment that previously registered with ActivityFeedFlagRequest
 */
internal fun broadcastShareCommentForFlagResult(shareComment: ShareComment) {

    // This action differs from the feed item one, so listeners can tell comment changes from feed
    // item changes.
    val broadcastIntent = Intent("com.pelnenix.activityfeed.shareCommentFlagChanged")
    broadcastIntent.putExtra("changedShareComment", shareComment)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcastIntent)
}
