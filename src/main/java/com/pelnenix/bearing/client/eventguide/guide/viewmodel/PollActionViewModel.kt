/*
 * Builds the row's icon, localized heading, survey name and button text once, at construction. The
 * button's action is the only code that runs later, on each tap.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.pollingsdk.client.SurveyHelper

/** Answers a live poll of the session happening now. */
class PollActionViewModel(survey: Survey, session: Session) : ScheduleActionViewModel {
    override val actionIcon = 0
    override val iconResId = R.drawable.ic_poll
    override val heading = getString(R.string.card_happening_now_action_poll_header)
    override val description: String = survey.name ?: ""
    override val actionText = getString(R.string.card_happening_now_action_poll_button)
    /**
     * A new SurveyHelper is built on each tap, using the tapped view's context.
     */
    override val action: (View) -> Unit = { v -> SurveyHelper(survey, session, v.context).launchSurvey() }
}
