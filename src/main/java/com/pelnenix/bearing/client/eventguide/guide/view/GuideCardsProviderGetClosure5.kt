/*
 * Singleton click handler that builds an nx custom-list URL with listName and title both set to
 * Speakers and starts it as a base-activity intent from the clicked view's context.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

internal object GuideCardsProviderGetClosure5 : (View) -> Unit {
    override fun invoke(v: View) {
        val url = Uri.parse("nx://customList").buildUpon()
        url.appendQueryParameter("listName", "Speakers")
        url.appendQueryParameter("title", "Speakers")
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, url.toString())
        v.context.startActivity(intent)
    }
}
