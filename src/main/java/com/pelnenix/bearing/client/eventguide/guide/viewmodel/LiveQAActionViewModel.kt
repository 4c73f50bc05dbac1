/*
 * Supplies the live Q&A action shown on the happening-now card. It has a fixed icon, heading and
 * button text, and a click action that opens the question submission screen.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

class LiveQAActionViewModel(state: SessionLiveQAState, session: Session) : ScheduleActionViewModel {
    override val actionIcon: Int = 0
    override val iconResId = R.drawable.ic_liveqa
    override val heading =
        getString(R.string.card_happening_now_action_liveqa_header)
    override val description = ""
    override val actionText =
        getString(R.string.card_happening_now_action_liveqa_button)

    /**
     * Builds an nx URL that carries the session oid, the moderator flag as true or false, and the
     * URL for posting questions, then turns it into an intent.
     */
    override val action: (View) -> Unit = { v ->
        val uri = CompassUriBuilder().apply {
            encodedPath("nx://questionSubmission")
            appendQueryParameter("session_oid", session.oid)
            appendQueryParameter("isModerator", state.isModerator.toString())
            appendQueryParameter("post_question_url", state.postQuestionUrl)
        }
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, uri.toString())
        val context = v.context
        if (context is EventGuideController) {
            context.startActivityForResult(intent, 555)
        }
    }
}
