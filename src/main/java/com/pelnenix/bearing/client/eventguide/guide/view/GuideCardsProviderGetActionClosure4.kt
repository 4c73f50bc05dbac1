/*
 * Click handler that hands its stored URL and the clicked view's context to DynamicLinkHelper for
 * navigation.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper

internal class GuideCardsProviderGetActionClosure4(private val url: String) : (View) -> Unit {
    override fun invoke(v: View) {
        DynamicLinkHelper.navigateToUrl(v.context, url)
    }
}
