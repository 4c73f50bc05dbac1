package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** Footer of the contacts card: all the user's contacts. */
internal object GuideCardsProviderGetActionClosure6 : (View) -> Unit {
    override fun invoke(v: View) {
        v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, "nx://contacts"))
    }
}
