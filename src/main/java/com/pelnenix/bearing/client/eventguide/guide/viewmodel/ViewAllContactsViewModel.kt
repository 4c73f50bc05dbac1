package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** The last item of a long contacts carousel: opens the list of all contacts. */
class ViewAllContactsViewModel : PersonViewModel() {
    init {
        displayName = getString(R.string.card_contacts_view_all)
    }

    override fun navigateToDetailPage(view: View) {
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts"))
    }
}
