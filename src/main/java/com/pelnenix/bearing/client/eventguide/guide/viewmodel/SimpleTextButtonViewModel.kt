package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/** A text (none if empty) above a button. */
class SimpleTextButtonViewModel(var text: String = "",
                                var actionText: String = "",
                                private val action: (View) -> Unit) {
    fun onClick(view: View) = action(view)
}
