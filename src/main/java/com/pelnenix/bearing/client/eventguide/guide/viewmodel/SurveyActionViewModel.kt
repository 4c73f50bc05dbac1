package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.pollingsdk.client.SurveyHelper

/**
 * "Rate this session": opens a survey of a session that has just ended. Of several surveys only the first shows
 * the heading and the icon.
 */
class SurveyActionViewModel(survey: Survey, session: Session,
                            showHeading: Boolean = true,
                            showIcon: Boolean = showHeading) : ScheduleActionViewModel {
    override val actionIcon = 0
    override val iconResId = if (showIcon) R.drawable.ic_survey else 0
    override val heading = if (showHeading) getString(R.string.card_recent_session_action_survey_header) else ""
    override val description: String = survey.name ?: ""
    override val actionText = getString(R.string.card_recent_session_action_survey_button)
    override val action: (View) -> Unit = { v -> SurveyHelper(survey, session, v.context).launchSurvey() }
}
