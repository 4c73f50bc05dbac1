/*
 * Loads the guide's cards off the main thread into observable fields that a view can bind to, and
 * sets a loading flag while the fetch runs. When the live_qa feature is on, it then finds the
 * happening-now card and reads the session from that card's first content. It asks the server for
 * that session's live Q&A state and, if Q&A is enabled, appends an action content to the card.
 * Changes to single cards are written back into the list and announced through
 * cardChangedPositions as a set of indices, so the view can refresh only those positions.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.databinding.ObservableBoolean
import android.databinding.ObservableField
import com.pelnenix.arch.lifecycle.ScopedViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsManager
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

class GuideViewModel : ScopedViewModel() {
    val loading = ObservableBoolean()
    val cards = ObservableField<MutableList<GuideCard>>()

    // Positions that should be updated in the UI
    val cardChangedPositions = ObservableField<Set<Int>>()

    /**
     * Returns the position of the first card with this id, or -1 when the list is null or no card
     * matches.
     */
    private fun getCardIndex(id: Int): Int {
        cards.get()?.forEachIndexed { index: Int, card: GuideCard ->
            if (card.id == id)
                return index
        } ?: return -1
        return -1
    }

    private fun getCardIndex(card: GuideCard) = getCardIndex(card.id)

    fun loadCards() {
        uiScope.launch {
            loading.set(true)

            cards.set(withContext(Dispatchers.IO) { GuideCardsManager.getCards() })
            loading.set(false)

            // This is to see if we need to show the LiveQA Action card in the guide
            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                // This runs after loading is cleared, so the cards show before the network check
                // ends.
                checkLiveQA()
            }
        }
    }

    /**
     * A card whose id is not in the list is ignored; otherwise its slot is replaced and only that
     * index is reported.
     */
    private fun updateCard(card: GuideCard) {
        val index = getCardIndex(card)
        if (index > -1) {
            cards.get()?.let { it[index] = card }
            cardChangedPositions.set(setOf(index))
        }
    }

    private suspend fun checkLiveQA() {
        // Each early return leaves the cards unchanged: there is no happening-now card, no first
        // content, or no ScheduleViewModel in a schedule layout.
        val happeningNowCardIndex = getCardIndex(R.id.happening_now_card).takeIf { it > -1 } ?: return
        val happeningNowCard = cards.get()?.get(happeningNowCardIndex) ?: return

        val happeningNowContent: BaseContent = happeningNowCard.contents?.get(0) as? BaseContent ?: return

        if (happeningNowContent.layoutId != R.layout.guide_card_schedule_base ||
            happeningNowContent.data[52] !is ScheduleViewModel
        ) return
        val session = (happeningNowContent.data[52] as ScheduleViewModel).session ?: return

        val uri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE)
            .appendPath(session.oid)

        val result: HttpResult = withContext(Dispatchers.IO) {
            CompassHttpClient.getInstance().get(uri.toString(), null, null).waitForResponse()
        }

        // A non-200 or non-JSON reply adds nothing, and a null JSON body is read as an empty
        // object.
        if (result.statusCode == HttpURLConnection.HTTP_OK && result is JsonHttpResult) {
            val state = SessionLiveQAState(result.json ?: JSONObject())
            if (state.isEnabled) {
                happeningNowCard.addContent(
                    BaseContent(
                        R.layout.guide_card_schedule_action, 52,
                        LiveQAActionViewModel(
                            state,
                            session
                        )
                    )
                )
                // Writes the card back at its own index and announces that index so the view
                // refreshes it.
                updateCard(happeningNowCard)
            }
        }
    }
}
