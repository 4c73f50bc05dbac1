/*
 * The up-next card's action for a session's location: a map pin, a heading, button text and the
 * location name. Tapping it opens the location's detail page.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** Shows where the next session takes place. */
class MapActionViewModel(session: Session) : ScheduleActionViewModel {
    override val actionIcon = 0
    override val iconResId = R.drawable.ic_map_pin
    override val heading = getString(R.string.card_up_next_action_map_header)
    /**
     * A session without a location name shows an empty description.
     */
    override val description: String = session.locationName ?: ""
    override val actionText = getString(R.string.card_up_next_action_map_button)
    override val action: (View) -> Unit = { v ->
        val url = Uri.parse("nx://detail").buildUpon()
            .appendQueryParameter("tableName", "locations")
            .appendQueryParameter("oid", session.locationOid)
            .toString()
        v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, url))
    }
}
