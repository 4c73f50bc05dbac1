package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * A row of a schedule-like card (a session, a schedule item, a note): title, subtitle and description; tapping it
 * opens the item's page.
 */
abstract class ScheduleBaseViewModel {
    abstract val title: String
    abstract val subtitle: String
    abstract val description: String
    open val makeBold = true

    protected abstract val detailTableName: String?
    protected abstract val detailOid: String?

    fun onClick(view: View) {
        val tableName = detailTableName ?: return
        val oid = detailOid ?: return
        val url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid)
                .toString()
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
    }
}
