/*
 * Singleton click handler that opens the schedule screen for the selected event, or sends the user
 * to the login page with that same URL when not authenticated.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

internal object GuideCardsProviderGetActionClosure5 : (View) -> Unit {
    override fun invoke(v: View) {
        // The fixed schedule URL goes through interceptScheduleRelatedUrl with the selected event,
        // and the result feeds both branches below.
        val url = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
        if (AuthenticationHelper.isAuthenticated()) {
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, url)
            v.context.startActivity(intent)
        } else {
            AuthenticationHelper.redirectActivityToLoginPage(v.context, url)
        }
    }
}
