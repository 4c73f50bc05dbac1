package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent

import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.util.analytics.TrackedParameterContext

/**
 * The intent of the screen that downloads the event and then opens it. [shortCode] is the search text the
 * event was found with; [directoryInfoUrl] the url of the event's details, empty for the default one.
 */
@Suppress("UNUSED_PARAMETER")
fun downloadEventIntent(context: Context?, event: LightWeightEvent, shortCode: String, directoryInfoUrl: String,
                        metricContext: TrackedParameterContext): Intent =
        EventDownloadingActivity.buildEventDownloadingIntent(context, event.oid, directoryInfoUrl, event, metricContext)

/**
 * The intent of the screen that brings a downloaded event's database up to date and then opens the event.
 */
fun openEventIntent(context: Context?, event: LightWeightEvent, eventSecret: String): Intent =
        EventOpeningActivity.buildEventOpeningIntent(context, event.oid, event.name, eventSecret)
