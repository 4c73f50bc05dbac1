package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/** A text that acts when tapped. */
class SimpleTextActionViewModel(val text: String, private val action: (View) -> Unit) {
    fun onClick(view: View) = action(view)
}
