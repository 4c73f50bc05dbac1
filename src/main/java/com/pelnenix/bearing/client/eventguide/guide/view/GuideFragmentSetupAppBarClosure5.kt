/*
 * Offset listener that, on each app bar offset change, launches a coroutine on the fragment that
 * shows or hides the quick-links toolbar and resizes the quick-link icons and titles as the
 * content scrolls. The last offset, last scroll direction and expanded flag are kept on the
 * fragment and updated here between calls. The atomic references are read afresh each time, and
 * only appBarContentLayout is null-checked, so the quick-links layout, toolbar and specs must
 * already be set once it is.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.view.StyledTintableImageView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * This class has the logic for supporting the content expanding and collapsing on the appbar layout
 */
internal class GuideFragmentSetupAppBarClosure5(
        val fragment: GuideFragment,
        val appBarContentLayout: AtomicReference<LinearLayout?>,
        val quickLinksLayout: AtomicReference<LinearLayout?>,
        val quickLinksToolbar: AtomicReference<Toolbar?>,
        val quickLinksSpecs: AtomicReference<GuideFragment.QuickLinksSpecs?>,
        val iconParams: AtomicReference<ViewGroup.MarginLayoutParams?>,
        val collapsingQuickLinks: AtomicReference<List<LinearLayout>?>
        ) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBar: AppBarLayout?, verticalOffset: Int) {
        fragment.launch {

            // Validate if the needed views are present and the offset changed before performing the expanding and collapsing effect
            if (appBarContentLayout.get() == null || -verticalOffset == fragment.appbarLastOffset) {
                return@launch
            }

            // When the scroll direction changes, only remember the new direction and offset
            val isScrollingDown = -verticalOffset > fragment.appbarLastOffset
            // Example: after scrolling down to offset 100, a call at offset 90 only records upward
            // and 90, and resizing resumes on the next upward call.
            if ((fragment.appBarLastScrolledDown && !isScrollingDown) ||
                    (!fragment.appBarLastScrolledDown && isScrollingDown)) {
                fragment.appBarLastScrolledDown = isScrollingDown
                fragment.appbarLastOffset = -verticalOffset
                return@launch
            }

            // Content minus quick links is where shrinking starts, content minus toolbar is where
            // the toolbar appears, and quick links minus toolbar is the span the shrink is spread
            // over.
            val appBarContentHeight = appBarContentLayout.get()!!.height - quickLinksLayout.get()!!.height
            val quickLinksHeaderHeight = appBarContentLayout.get()!!.height - quickLinksToolbar.get()!!.height
            val quickLinksLayoutHeight = quickLinksLayout.get()!!.height - quickLinksToolbar.get()!!.height
            // Stored here so every branch below leaves it ready for the next call's direction
            // check.
            fragment.appbarLastOffset = -verticalOffset

            // Past the header height the quick-links toolbar is shown and the icons keep whatever
            // size they last had.
            if (-verticalOffset >= quickLinksHeaderHeight) {
                quickLinksToolbar.get()!!.visibility = View.VISIBLE
            } else {
                quickLinksToolbar.get()!!.visibility = View.INVISIBLE

                // Above the content height the quick links stay at full size; the reset runs once
                // per expansion, guarded by appBarExpanded.
                if (appBarContentHeight > -verticalOffset || quickLinksHeaderHeight < -verticalOffset) {
                    if (!fragment.appBarExpanded) {
                        fragment.appBarExpanded = true

                        // Width follows height to keep icons square, and the top margin is
                        // cleared.
                        iconParams.get()?.let { param ->
                            param.height = quickLinksSpecs.get()!!.iconExpandedDimension
                            param.width = param.height
                            param.topMargin = 0
                        }

                        collapsingQuickLinks.get()?.forEach {
                            (it.findViewById<StyledTintableImageView>(R.id.quick_link_icon))?.let {
                                // Every icon receives the same params instance held in iconParams.
                                it.layoutParams = iconParams.get()
                            }
                            (it.findViewById<TextView>(R.id.quick_link_title))?.let {
                                it.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        quickLinksSpecs.get()!!.textExpandedDimension.toFloat())
                            }
                        }
                    }
                } else {
                    // Clearing the flag lets the next return above the content height restore full
                    // sizes.
                    fragment.appBarExpanded = false

                    // Shrink the quick link icons and titles in proportion to the scrolled distance
                    val iconDimensionShift = Math.round(((-verticalOffset - appBarContentHeight) * quickLinksSpecs.get()!!.iconCollapseRange).toDouble() / quickLinksLayoutHeight).toInt()
                    val textDimensionShift = Math.round(((-verticalOffset - appBarContentHeight) * quickLinksSpecs.get()!!.textCollapseRange).toDouble() / quickLinksLayoutHeight).toInt()

                    iconParams.get()?.let { param ->
                        param.height = quickLinksSpecs.get()!!.iconExpandedDimension - iconDimensionShift
                        param.width = param.height
                        // The top margin equals the distance scrolled past the content height, 50
                        // in the example above.
                        param.topMargin = -verticalOffset - appBarContentHeight
                    }

                    collapsingQuickLinks.get()?.forEach {
                        (it.findViewById<StyledTintableImageView>(R.id.quick_link_icon))?.let {
                            it.layoutParams = iconParams.get()
                        }
                        (it.findViewById<TextView>(R.id.quick_link_title))?.let {
                            it.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    (quickLinksSpecs.get()!!.textExpandedDimension - textDimensionShift).toFloat())
                        }
                    }
                }
            }
        }
    }
}
