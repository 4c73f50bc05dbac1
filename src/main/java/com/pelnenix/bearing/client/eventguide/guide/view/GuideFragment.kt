/*
 * Builds the guide home screen. onCreateView creates the GuideViewModel and the cards list.
 * onViewCreated adds the event lockup, a countdown while the event has not started, and an adapter
 * observer, then loads up to four quick links in a coroutine and hands them to an app bar offset
 * listener. onResume reloads the cards each time. onDestroyView cancels pending coroutines, stops
 * the countdown and drops the binding, which the quick-link coroutine checks before it touches
 * views.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.arch.lifecycle.ViewModelProvider
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.eventextras.EventGuideItemsModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.databinding.EventCountdownLayoutBinding
import com.pelnenix.bearing.databinding.EventLockupLayoutBinding
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding
import com.pelnenix.bearing.databinding.QuickLinkItemBinding
import com.pelnenix.bearing.databinding.QuickLinksLayoutBinding
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * The guide home: the event's name and icon, the countdown to its start, its quick links (the first launch
 * items) and the cards built from the event's data (GuideViewModel), reloaded whenever the home shows again.
 */
class GuideFragment : Fragment(), CoroutineScope by CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("GuideFragment") {

    /** Size of the quick links' icons and titles with the app bar expanded, and how much they shrink as it collapses. */
    class QuickLinksSpecs(val iconExpandedDimension: Int, val textExpandedDimension: Int,
                          val iconCollapseRange: Int, val textCollapseRange: Int)

    var appbarLastOffset = 0
    var appBarLastScrolledDown = false
    var appBarExpanded = true

    private lateinit var viewModel: GuideViewModel
    /**
     * Null outside the view's lifetime. The quick-link coroutine also compares against it to tell
     * whether its view is still current.
     */
    private var binding: NaxGuideLayoutBinding? = null
    /**
     * Set only when the event has not started; its timer is stopped in onDestroyView.
     */
    private var countdown: CountdownViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to this fragment's own store, not the activity's, so the view model is not shared
        // with other fragments.
        viewModel = ViewModelProvider(viewModelStore, ViewModelProvider.NewInstanceFactory()).get(GuideViewModel::class.java)
        val binding = NaxGuideLayoutBinding.inflate(inflater, container, false)
        binding.guideCards.layoutManager = LinearLayoutManager(context)
        binding.guideCards.adapter = GuideCardsAdapter()
        binding.setViewModel(viewModel)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Either return leaves the screen without lockup, countdown or quick links, for example
        // when no active event is found.
        val binding = binding ?: return
        val event = ActiveEventHelper.getActiveEvent(this) ?: return
        val inflater = LayoutInflater.from(context)

        // With attachToParent true, the lockup is added to appBarContent. The countdown and,
        // later, the quick links are appended after it in that order.
        DataBindingUtil.inflate<EventLockupLayoutBinding>(inflater, R.layout.event_lockup_layout, binding.appBarContent, true)
                .setViewModel(EventLockupViewModel(event))
        if (!event.hasStarted()) {
            countdown = CountdownViewModel(event.startDate)
            DataBindingUtil.inflate<EventCountdownLayoutBinding>(inflater, R.layout.event_countdown_layout, binding.appBarContent, true)
                    .setViewModel(countdown)
        }

        binding.guideCards.adapter?.registerAdapterDataObserver(GuideFragmentOnViewCreatedClosure(
                AtomicReference(binding.guideCards), AtomicReference(binding.collapsingToolbar)))
        setupQuickLinks(binding, inflater)
    }

    private fun setupQuickLinks(binding: NaxGuideLayoutBinding, inflater: LayoutInflater) {
        launch {
            // The query runs on the IO dispatcher, and take keeps at most MAX_QUICK_LINKS; six
            // shown items give four links.
            val launchItems = withContext(Dispatchers.IO) { EventGuideItemsModel.findShown().take(MAX_QUICK_LINKS) }
            // Stops if there are no items, or if the view was destroyed or recreated while
            // loading, since binding is then null or a different object.
            if (launchItems.isEmpty() || this@GuideFragment.binding !== binding) {
                return@launch
            }
            val quickLinks = QuickLinksLayoutBinding.inflate(inflater, binding.appBarContent, true)
            val specs = QuickLinksSpecs(
                    resources.getDimensionPixelSize(R.dimen.quick_link_icon_expanded),
                    resources.getDimensionPixelSize(R.dimen.quick_link_text_expanded),
                    resources.getDimensionPixelSize(R.dimen.quick_link_icon_collapse_range),
                    resources.getDimensionPixelSize(R.dimen.quick_link_text_collapse_range))
            // One LayoutParams object is shared by every quick-link icon, so a change to it
            // applies to all of them at their next layout.
            val iconParams = LinearLayout.LayoutParams(specs.iconExpandedDimension, specs.iconExpandedDimension)
            val items = launchItems.map { launchItem ->
                val item = QuickLinkItemBinding.inflate(inflater, quickLinks.quickLinksContainer, true)
                item.setLaunchItem(launchItem)
                item.quickLinkIcon.layoutParams = iconParams
                item.root.setOnClickListener {
                    // Opens the url through the access handler, passing the launch item along,
                    // rather than starting it directly.
                    NavigationHelper.openWithAccessHandler(AccessHandler.get(it.context), launchItem.url, launchItem)
                }
                // Assumes the item layout's root is a LinearLayout; any other root type would
                // throw here.
                item.root as LinearLayout
            }
            binding.appBar.addOnOffsetChangedListener(GuideFragmentSetupAppBarClosure5(this@GuideFragment,
                    AtomicReference(binding.appBarContent), AtomicReference(quickLinks.quickLinksLayout),
                    AtomicReference(quickLinks.quickLinksToolbar), AtomicReference(specs),
                    AtomicReference(iconParams), AtomicReference(items)))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not only the first, so the cards reflect data
        // changed elsewhere.
        viewModel.loadCards()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels only the children, so the scope's job stays alive and a new view can launch
        // coroutines again.
        coroutineContext.cancelChildren()
        countdown?.stopTimer()
        countdown = null
        binding = null
    }

    companion object {
        private const val MAX_QUICK_LINKS = 4
    }
}
