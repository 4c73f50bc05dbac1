package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** Footer of the notes card: all the user's notes. */
internal object GuideCardsProviderGetActionClosure7 : (View) -> Unit {
    override fun invoke(v: View) {
        v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, "nx://notes"))
    }
}
