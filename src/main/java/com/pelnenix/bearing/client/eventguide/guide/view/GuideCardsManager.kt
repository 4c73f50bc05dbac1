/*
 * Chooses which guide cards the home screen shows based on the selected event's phase, and drops
 * cards whose id is -1. Before the event it lists scheduling, session and featured cards. During
 * the event it adds the survey card. After the event it drops the schedule-building card and adds
 * the survey, contacts and notes cards. Each call asks GuideCardsProvider for every card again,
 * and with no selected event the result is empty.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.model.Event

/**
 * Manages the guide cards that can be presented to the user on the guide home screen.
 */
object GuideCardsManager {
    /**
     * Returns the cards that can be presented on the home page, filtering out cards without a valid id
     */
    fun getCards(): MutableList<GuideCard> {
        val event = Event.getSelectedEvent()
        if (event != null) {
            // Ended is checked before started, so an event that reports both gets the after list.
            val cards = when {
                event.hasEnded() -> getAfterCards()
                event.hasStarted() -> getDuringCards()
                else -> getBeforeCards()
            }
            // The result is a new mutable list, so callers can change it without affecting the
            // lists built here.
            return cards.filter { it.id != -1 }.toMutableList()
        }
        return mutableListOf()
    }

    /**
     * The filter in getCards keeps the order given here.
     */
    private fun getBeforeCards() = listOf(
            GuideCardsProvider.get(R.id.build_schedule_card),
            GuideCardsProvider.get(R.id.happening_now_card),
            GuideCardsProvider.get(R.id.up_next_card),
            GuideCardsProvider.get(R.id.recent_session_card),
            GuideCardsProvider.get(R.id.featured_speakers_card),
            GuideCardsProvider.get(R.id.featured_sessions_card),
            GuideCardsProvider.get(R.id.featured_sponsors_card)
    )

    private fun getDuringCards() = listOf(
            GuideCardsProvider.get(R.id.build_schedule_card),
            GuideCardsProvider.get(R.id.happening_now_card),
            GuideCardsProvider.get(R.id.up_next_card),
            GuideCardsProvider.get(R.id.recent_session_card),
            GuideCardsProvider.get(R.id.event_survey_card),
            GuideCardsProvider.get(R.id.featured_speakers_card),
            GuideCardsProvider.get(R.id.featured_sessions_card),
            GuideCardsProvider.get(R.id.featured_sponsors_card)
    )

    private fun getAfterCards() = listOf(
            GuideCardsProvider.get(R.id.happening_now_card),
            GuideCardsProvider.get(R.id.up_next_card),
            GuideCardsProvider.get(R.id.recent_session_card),
            GuideCardsProvider.get(R.id.event_survey_card),
            GuideCardsProvider.get(R.id.contacts_card),
            GuideCardsProvider.get(R.id.notes_card),
            GuideCardsProvider.get(R.id.featured_speakers_card),
            GuideCardsProvider.get(R.id.featured_sessions_card),
            GuideCardsProvider.get(R.id.featured_sponsors_card)
    )
}
