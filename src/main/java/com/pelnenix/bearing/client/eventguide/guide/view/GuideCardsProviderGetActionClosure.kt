/*
 * Click handler that turns its stored nx URL into a base-activity intent and starts it from the
 * clicked view's context.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

internal class GuideCardsProviderGetActionClosure(private val url: String) : (View) -> Unit {
    override fun invoke(v: View) {
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, url)
        v.context.startActivity(intent)
    }
}
