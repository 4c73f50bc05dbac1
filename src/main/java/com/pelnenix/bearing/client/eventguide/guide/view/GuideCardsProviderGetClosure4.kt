package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** Footer of the featured sessions card: the event's schedule. */
internal object GuideCardsProviderGetClosure4 : (View) -> Unit {
    override fun invoke(v: View) {
        v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, "nx://activities"))
    }
}
