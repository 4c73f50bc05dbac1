/*
 * Each time the observed adapter reports a change, reads the recycler view and collapsing toolbar
 * from shared atomic references and rewrites the toolbar's AppBarLayout scroll flags, doing
 * nothing while either reference is null.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference

/**
 * Simple adapter observer that sets the scroll flags of the collapsing toolbar
 * based on the number of the entries on a dynamic recycler view
 */
class GuideFragmentOnViewCreatedClosure internal constructor(private val recyclerView: AtomicReference<RecyclerView?>,
                                       private val collapsingToolbar: AtomicReference<CollapsingToolbarLayout?>)
    : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        super.onChanged()
        if (recyclerView.get() != null
                && collapsingToolbar.get() != null) {
            // A missing adapter counts as zero items, so the toolbar is treated as for an empty
            // list.
            val adapterCount = recyclerView.get()?.adapter?.itemCount ?: 0
            val collapsingToolbarLayoutParams = collapsingToolbar.get()!!.layoutParams as AppBarLayout.LayoutParams
            // Example: 0 items gives flags 0, so the toolbar does not scroll away; 5 items gives
            // scroll plus exit-until-collapsed.
            collapsingToolbarLayoutParams.scrollFlags = if (adapterCount == 0) {
                0
            } else {
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            }
            // Assigning the layout params back to the view applies the changed flags.
            collapsingToolbar.get()!!.layoutParams = collapsingToolbarLayoutParams
        }
    }
}
