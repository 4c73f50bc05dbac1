package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * An action row under a schedule card (rate the session, answer a poll, find it on the map, ask a question):
 * an icon, a heading, a description and a button.
 */
interface ScheduleActionViewModel {
    /** Icon of the button, 0 for none. */
    val actionIcon: Int
    /** Icon of the row, 0 for none. */
    val iconResId: Int
    val heading: String
    val description: String
    val actionText: String
    val action: (View) -> Unit

    fun getString(resId: Int): String = ApplicationDelegate.getContext().getString(resId)
}
