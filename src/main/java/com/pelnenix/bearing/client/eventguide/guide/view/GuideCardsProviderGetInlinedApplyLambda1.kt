/*
 * Turns the captured notes into an HTML email body and starts IntentBuilder's email share intent.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.NoteViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** The notes card's export button: sends the notes by email. */
internal class GuideCardsProviderGetInlinedApplyLambda1(private val notes: List<NoteViewModel>) : (View) -> Unit {
    override fun invoke(v: View) {
        val context = v.context
        // Each note becomes a bold title, a line break and its description, with a blank line
        // between notes; two notes give "<b>A</b><br>x<br><br><b>B</b><br>y".
        val body = notes.joinToString("<br><br>") { "<b>${it.title}</b><br>${it.description}" }
        val subject = context.getString(R.string.card_notes_export_subject, Event.getSelectedEvent()?.name ?: "")
        context.startActivity(IntentBuilder().getEmailShareIntent(
                context.getString(R.string.card_notes_export_button), subject, body))
    }
}
