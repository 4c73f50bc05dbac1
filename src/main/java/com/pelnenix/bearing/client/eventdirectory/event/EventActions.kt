package com.pelnenix.bearing.client.eventdirectory.event

import android.support.v7.widget.helper.ItemTouchHelper

import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.util.ItemTouchCallback
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension

import kotlinx.coroutines.withContext

/**
 * Rows of downloaded events swipe towards the start, uncovering their delete action.
 */
internal fun BaseEventListFragment.itemTouchHelperCallbackInit(): ItemTouchHelperExtension.Callback =
        ItemTouchCallback(0, ItemTouchHelper.START)

/**
 * Opens a downloaded event (with the secret kept in its record), or downloads an event that is not on the device.
 */
internal suspend fun openEventCoroutine(listener: BaseEventListFragment.EventActionListener,
                                        lightWeightEvent: LightWeightEvent,
                                        shortCode: String,
                                        isDownloaded: Boolean) {
    if (isDownloaded) {
        val eventSecret = withContext(Dispatchers.IO) {
            SyncObject.findFirstByOid(Event::class.java, lightWeightEvent.oid)?.eventSecret
        }
        listener.startOpenEventIntent(lightWeightEvent, eventSecret ?: "")
    } else {
        listener.startDownloadEventIntent(lightWeightEvent, shortCode)
    }
}

/**
 * Removes the downloaded event from the device: its files, database, key and download state.
 */
internal suspend fun deleteEvent(lightWeightEvent: LightWeightEvent) {
    withContext(Dispatchers.IO) {
        EventRemovalTask(lightWeightEvent.oid).removeEvent()
    }
}
