package com.pelnenix.bearing.client.eventguide.guide.view

import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** Footer of the featured sponsors card: the list of sponsors. */
internal object GuideCardsProviderGetClosure6 : (View) -> Unit {
    override fun invoke(v: View) {
        val url = Uri.parse("nx://customList").buildUpon()
        // appendQueryParameter encodes each value, so values with spaces or symbols stay intact.
        url.appendQueryParameter("listName", "Sponsors")
        url.appendQueryParameter("title", "Sponsors")
        v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, url.toString()))
    }
}
