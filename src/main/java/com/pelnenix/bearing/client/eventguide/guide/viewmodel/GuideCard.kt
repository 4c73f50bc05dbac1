package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import android.view.ViewGroup

/**
 * A card of the guide home: its header, its contents (each binds its own views into the card) and an optional
 * footer that acts when tapped. A card with id -1 has nothing to show.
 */
open class GuideCard(val id: Int = -1,
                     var header: String? = null,
                     var footer: String? = null,
                     var footerAction: ((View) -> Unit)? = null) {

    /** Content of a card, binding its views into the card's content layout. */
    interface BindableContent {
        fun bindToParent(parent: ViewGroup)
    }

    var contents: MutableList<BindableContent>? = null
        private set

    val paddingLeft = 0
    val paddingTop = 0
    val paddingRight = 0
    val paddingBottom = 0

    fun addContent(content: BindableContent) {
        (contents ?: mutableListOf<BindableContent>().also { contents = it }).add(content)
    }

    fun bindContentsToParent(parent: ViewGroup) {
        contents?.forEach { it.bindToParent(parent) }
    }

    fun onFooterClick(view: View) {
        footerAction?.invoke(view)
    }
}
