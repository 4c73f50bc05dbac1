/*
 * Shows directory lists of lightweight events in a RecyclerView, fed by two loaders. Subclasses
 * supply the list loader through createLoader and getLoaderId. A CursorLoader over locally
 * downloaded events supplies the oid set the adapter uses to mark rows. onCreateView builds the
 * adapter, swipe helper, offline header and hint views, onViewCreated restores the query and empty
 * state, and onActivityCreated then starts both loaders. Swipe-to-refresh and the local broadcasts
 * registered between onStart and onStop both end in doRefresh, and coroutines run on a
 * main-dispatcher scope that is cancelled in onDestroy.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.EmptyListViewHolder
import com.pelnenix.view.HeaderDecoration
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Implements the deletion dialog listeners so a dialog found again after recreation can be pointed
 * back at this fragment. It is also its own CoroutineScope, so bare launch and cancel calls act on
 * the scope below.
 */
@Suppress("TooManyFunctions")
abstract class BaseEventListFragment : RecyclerFragment(), 
                                       EventDeletionConfirmDialog.OnDeletedListener,
                                       EventDeletionConfirmDialog.OnDismissedListener, CoroutineScope {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others. The scope
     * lives as long as the fragment instance, not its view, and is cancelled only in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("BaseEventListFragment")

    /**
     * Delegating to the private scope makes launch in this class run on the main dispatcher under
     * that supervisor job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Assigned in onViewCreated. doRefresh, updateErrorView and both loader callbacks touch it, so
     * they must not run before the view is created.
     */
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Current search text. Null or empty means the plain list is shown, which also enables
     * swipe-to-refresh. It is read from arguments in onCreateView, replaced by a saved non-null
     * value in onViewCreated, and then set by doSearch.
     */
    var query: String? = null
        private set
    var adapter: EventsListRecyclerAdapter? = null
    /**
     * Created and attached in onStart only while null. Nulling it when the view is destroyed lets
     * the next view get a fresh listener.
     */
    private var loadMoreListener: EndlessOnScrollListener? = null
    lateinit var emptyListViewHolder: EmptyListViewHolder
    /**
     * Non-null exactly while registered, so registering and unregistering twice in a row does
     * nothing the second time.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private var headerDecoration: HeaderDecoration? = null
    /**
     * Holds the loader returned by initLoader or restartLoader, cast to EventsListAsyncTaskLoader.
     * Cleared in onLoaderReset.
     */
    internal var loader: EventsListAsyncTaskLoader? = null
    private var helper: ItemTouchHelperExtension? = null
    /**
     * Built once, on first use in onCreateView, and reused by each new helper when the view is
     * recreated.
     */
    private val itemTouchHelperCallback: ItemTouchHelperExtension.Callback by lazy {
        itemTouchHelperCallbackInit()
    }
    internal var eventsListHint: LinearLayout? = null
    private var dataCenterEmptyState: LinearLayout? = null
    private var dataCenterNotice: TextView? = null

    override fun getContentId(): Int  {
        return R.layout.events_list_layout
    }

    override fun getListUri(): Uri? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Forces onStart to build and attach a new scroll listener to the RecyclerView of the next
        // view.
        loadMoreListener = null
    }

    /**
     * The returned loader must be an EventsListAsyncTaskLoader. onActivityCreated, doRefresh,
     * doSearch and onLoadFinished all cast it to that class.
     */
    protected abstract fun createLoader(): Loader<List<Any>>

    /**
     * Tag sent with the open, download and delete analytics and passed into the download intent.
     */
    abstract fun getMetricContext(): TrackedParameterContext
    /**
     * Assumes the RecyclerView uses a LinearLayoutManager; the cast fails for any other layout
     * manager.
     */
    fun createEndlessOnScrollListener(): EndlessOnScrollListener {
        return EventListScrollListener(this, recyclerView.layoutManager as LinearLayoutManager)
    }

    /**
     * Starting point for subclasses' directory requests. Every URL built from it carries
     * agent=android.
     */
    protected fun getBaseEventDirectoryUrl(): CompassUriBuilder {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY)
                .appendQueryParameter("agent", "android")
    }

    /**
     * Returns a new click listener that opens the data center switch dialog. Its argument is
     * chosen by whether the user is signed in, and nothing is shown when the fragment has no
     * fragment manager.
     */
    private fun getOpenDataCenterSwitchListener(): (View) -> Unit = {
        val dialog = DataCenterSwitchDialog.newInstance(
                if (AuthenticationHelper.isAuthenticated()) {
                    2
                } else {
                    3
                }
        )
        fragmentManager?.let { dialog.show(it, null) }
    }

    /**
     * The adapter and swipe helper are set up here, before onActivityCreated starts the loaders
     * whose results they receive. The query is read from arguments here, and onViewCreated may
     * then replace it from saved state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        adapter = EventsListRecyclerAdapter().apply {
            setEventActionListener(EventActionListener())
            setHasMore(true)
        }
        recyclerView.adapter = adapter
        // Kept so that onResume and onDialogDismissed can close a row left swiped open.
        helper = ItemTouchHelperExtension(itemTouchHelperCallback).also {
            it.attachToRecyclerView(recyclerView)
        }

        // Inflated but not attached. updateOfflineHeader adds or removes it as an item decoration
        // depending on connectivity.
        val offlineStateHeaderView = inflater.inflate(R.layout.offline_state_list_view, container, false)
        if (ApplicationDelegate.isAttendeeHubApp()) {
            offlineStateHeaderView.findViewById<TextView>(R.id.offline_state_list_view)?.setText(R.string.directory_cc_app_offline_event_list_message)
        }
        headerDecoration = HeaderDecoration(offlineStateHeaderView)

       // A deletion dialog already held by the fragment manager under its tag, for instance after
       // recreation, is rebound here so its delete and dismiss callbacks reach this instance.
       val deletionConfirmDialog = fragmentManager?.findFragmentByTag(EventDeletionConfirmDialog.TAG) as EventDeletionConfirmDialog?

        deletionConfirmDialog?.let {
            it.setOnDeletedListener(this)
            it.setOnDismissedListener(this)
        }

        val args = arguments
        query = args?.getString("query")
        eventsListHint= view?.findViewById(R.id.events_list_hint)
        if (ApplicationDelegate.isCustomApp()) {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            // The drawable alpha is on the 0–255 scale, so 15 leaves only a faint tint of the
            // button colour behind the hint.
            eventsListHint?.background?.alpha = 15
        } else {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_navigation_bar_color))
        }

        dataCenterNotice = view?.findViewById(R.id.events_list_hint_data_center_notice)
        dataCenterEmptyState = view?.findViewById(R.id.data_center_empty_state)
        // With the data center switch enabled, the hint gets its own header and body text. Both
        // the hint action and the empty-state action then open the switch dialog.
        if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
            (view?.findViewById<View>(R.id.events_list_hint_header) as TextView).setText(R.string.data_center_switch_hint_header)
            view!!.findViewById<TextView>(R.id.events_list_hint_body)?.setText(R.string.data_center_switch_hint_body)
            dataCenterNotice?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            dataCenterNotice?.background?.alpha = 20
            view.findViewById<TextView>(R.id.events_list_hint_action)?.apply {
                visibility = View.VISIBLE
                setOnClickListener(getOpenDataCenterSwitchListener())
            }
            view.findViewById<View>(R.id.data_center_empty_state_action)?.apply {
                setOnClickListener(getOpenDataCenterSwitchListener())
            }
        }
        return view
    }

    /**
     * Saves the empty view's current item and the query so onViewCreated can restore both.
     * emptyListViewHolder must already be set, which onViewCreated guarantees.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(EMPTY_VIEW_ITEM_STATE, emptyListViewHolder.emptyListItem)
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null on first creation, which makes setupEmptyView compute a fresh empty state instead
        // of restoring one.
        val emptyListItem = savedInstanceState?.getParcelable<EmptyListViewHolder.EmptyListItem>(EMPTY_VIEW_ITEM_STATE)

        // A saved non-null query wins over the one taken from arguments. A saved null leaves the
        // arguments' value in place.
        if (savedInstanceState != null) {
            val stateQuery = savedInstanceState.getString("query")
            if (stateQuery != null) {
                query = stateQuery
            }
        }

        setupEmptyView(view, emptyListItem)

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.list_swipe_refresh)!!
        // Pull-to-refresh does not reload directly. It broadcasts needsRefresh, which the receiver
        // routes to doRefresh, and any other receiver registered for that action gets it too.
        swipeRefreshLayout.setOnRefreshListener {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(Intent("com.pelnenix.eventDirectory.needsRefresh"))
        }
        // Swipe refresh is off during a search. For query "abc" it is disabled; for null or an
        // empty query it is enabled.
        swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)

        // Raising the hint's elevation 100 above the refresh layout keeps it drawn on top of the
        // list.
        eventsListHint?.z = swipeRefreshLayout.z+ 100

    }

    /**
     * Shown when either loader delivers null. It hides the data center empty state and re-enables
     * swipe refresh even during a search. Its button clears the submitted search and reopens the
     * search view, but only when the host activity is an EventDirectoryController.
     */
    fun updateErrorView() {
        dataCenterEmptyState?.visibility = View.GONE
        swipeRefreshLayout.isEnabled = true
        emptyListViewHolder.hideAllElements()
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
        emptyListViewHolder.setDescriptionText(getString(R.string.directory_request_error_search_message))
        emptyListViewHolder.setActionButtonText(getString(R.string.directory_request_error_retry_button_title))
        emptyListViewHolder.setActionButtonOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activity != null && activity is EventDirectoryController) {
                    val searchParcel = (activity as EventDirectoryController).searchParcel
                    searchParcel.setSubmittedSearch("")
                    (activity as EventDirectoryController).expandSearchView()
                }
            }

        })
    }

    /**
     * Without saved state, the empty view is rebuilt from the query and connectivity. With saved
     * state, the holder restores its own item, and only the data center empty state is re-shown,
     * for a search with the switch enabled.
     */
    private fun setupEmptyView(view: View?, state: EmptyListViewHolder.EmptyListItem?) {
        if (state == null) {
            emptyListViewHolder = EmptyListViewHolder(view)
            updateEmptyView()
        } else {
            emptyListViewHolder = EmptyListViewHolder(view, state)
            if (ApplicationDelegate.isDataCenterSwitchEnabled() && !TextUtils.isEmpty(query)) {
                dataCenterEmptyState?.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Clears every element and the data center state first, then picks the search or the list
     * variant by whether the query is empty.
     */
    fun updateEmptyView() {
        emptyListViewHolder.hideAllElements()
        dataCenterEmptyState?.visibility = View.GONE
        if (!TextUtils.isEmpty(query)) {
            updateSearchEmptyView()
        } else {
            updateListEmptyView()
        }
    }
    /**
     * When online with the data center switch on, the data center empty state replaces the generic
     * search message. When offline, only a title is set.
     */
    private fun updateSearchEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                dataCenterEmptyState?.visibility = View.VISIBLE
            } else {
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
                emptyListViewHolder.setTitleText(getString(R.string.directory_search_result_empty_set_title))
                emptyListViewHolder.setDescriptionText(getString(R.string.directory_search_result_empty_set_body))
            }
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message))
        }
    }
    /**
     * When offline, the icon is cleared with resource id 0, and the title depends on whether this
     * is the attendee hub app.
     */
    private fun updateListEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
            emptyListViewHolder.setTitleText(getString(R.string.directory_event_list_empty_set_title))
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_event_list_empty_set_body))
        } else {
            var offlineTitleResId = R.string.directory_offline_event_list_message
            if (ApplicationDelegate.isAttendeeHubApp()) {
                offlineTitleResId = R.string.directory_cc_app_offline_event_list_message
            }
            emptyListViewHolder.setTitleText(getString(offlineTitleResId))
            emptyListViewHolder.setIconDrawableRes(0)
        }
    }

    /**
     * Logs the removal, then on the main-thread scope runs deleteEvent and drops the row from the
     * adapter only when shouldRemove allows. Afterwards, if the host is an
     * EventDirectoryController whose search view is collapsed, it asks the host to check whether
     * to show the search screen.
     */
    override fun onEventDeleted(lightWeightEvent: LightWeightEvent) {
        AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST,
                TrackedActionType.EVENT_REMOVED, lightWeightEvent.oid)
        launch {
            deleteEvent(lightWeightEvent)
            if (shouldRemove(lightWeightEvent)) {
                adapter?.removeAnEvent(lightWeightEvent)
            }
            if (activity != null && activity is EventDirectoryController) {
                if ((activity as EventDirectoryController).getSearchParcel() != null && !(activity as EventDirectoryController).getSearchParcel().isSearchExpanded) {
                    (activity as EventDirectoryController).checkShowingSearchScreen()
                }
            }
        }
    }

    /**
     * True for any event whose type is "hidden", and for every event in the attendee hub app.
     */
    private fun shouldRemove(lightWeightEvent: LightWeightEvent): Boolean {
        return "hidden" == lightWeightEvent.type || ApplicationDelegate.isAttendeeHubApp();

    }

    /**
     * initLoader reuses an existing loader with the same id after recreation rather than starting
     * over. The downloaded-events loader runs alongside so rows can be marked as downloaded.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loader = LoaderManager.getInstance(this).initLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        LoaderManager.getInstance(this).initLoader<Cursor>(R.id.cc_ed_downloaded_events_loader, null, DownloadedEventsLoaderCallback())
    }

    /**
     * Shows the spinner and resets the scroll listener's loading state so paging can start again.
     * restartLoader then discards the current load and begins from scratch. Without an activity
     * the restart is skipped, but the empty view and offline header are still updated.
     */
    fun doRefresh() {
        swipeRefreshLayout.isRefreshing = true
        loadMoreListener?.resetLoadingState()
        if (activity != null) {
            loader = LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        }
        updateEmptyView()
        updateOfflineHeader()
    }

    protected abstract fun getLoaderId(): Int
    /**
     * Stores the new query, hides the hint, rebuilds the empty view for it, restarts the list
     * loader and scrolls to the top. When detached from an activity, only the query changes.
     */
    fun doSearch(query: String?) {
        this.query = query
        if (activity != null) {
            hideEventsListHint()
            setupEmptyView(view, null)
            loader = LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
            recyclerView.scrollToPosition(0)
            swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)
        }
    }

    /**
     * The null check and the receiver guard make repeated onStart calls attach each listener once.
     * The offline header is rechecked because connectivity may have changed while the fragment was
     * stopped.
     */
    override fun onStart() {
        super.onStart()
        if (loadMoreListener == null) {
            loadMoreListener = createEndlessOnScrollListener()
            recyclerView.addOnScrollListener(loadMoreListener!!)
        }
        registerBroadcastReceiver()
        updateOfflineHeader()
    }

    override fun onResume() {
        super.onResume()
        // Closes any row left swiped open, such as one swiped before an event was opened.
        helper?.closeOpenedPreItem()
    }
    override fun onDialogDismissed() {
        helper?.closeOpenedPreItem()
    }

    /**
     * Broadcasts sent while stopped are not received. onStart updates only the offline header, not
     * the list.
     */
    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadMoreListener = null
        // Cancels every coroutine launched from this fragment, including pending deletions and
        // event opens.
        cancel()
    }

    /**
     * userUpdated and needsRefresh both trigger the same full doRefresh. Registration goes through
     * the application context's LocalBroadcastManager.
     */
    fun registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("com.pelnenix.userUpdated" == intent.action || "com.pelnenix.eventDirectory.needsRefresh" == intent.action) {
                        doRefresh()
                    }
                }
            }
            val filter = IntentFilter().apply {
                addIntentFilters(this)
            }
            broadcastReceiver?.let { LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(it, filter)}
        }
    }

    /**
     * Must list the same actions onReceive checks. An action added only here would be delivered
     * and then ignored.
     */
    private fun addIntentFilters(filter: IntentFilter) {
        filter.addAction("com.pelnenix.eventDirectory.needsRefresh")
        filter.addAction("com.pelnenix.userUpdated")
    }

    fun unregisterBroadcastReceiver() {
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(it)
            broadcastReceiver = null
        }
    }

    /**
     * Removing first keeps the decoration from being added twice when the header is already
     * showing.
     */
    private fun showOfflineHeader() {
        headerDecoration?.let {
            recyclerView.removeItemDecoration(it)
            recyclerView.addItemDecoration(it)
        }
    }

    private fun hideOfflineHeader() {
        headerDecoration?.let { recyclerView.removeItemDecoration(it) }
    }

    internal fun updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader()
        } else {
            showOfflineHeader()
        }
    }

    /**
     * Handles row actions from the adapter. It is inner so it can read the query, the coroutine
     * scope, the context and the fragment manager.
     */
    inner class EventActionListener : IEventAction {
        override fun openEvent(lightWeightEvent: LightWeightEvent, isDownloaded: Boolean) {
            // Captured before launching so the coroutine uses the query as it was at tap time. A
            // null query is passed on as an empty short code.
            val shortCode = query
            // Tracked as an open for an already downloaded event and as a download otherwise.
            val eventAction = if (isDownloaded) TrackedParameterValue.EVENT_ACTION_OPEN else TrackedParameterValue.EVENT_ACTION_DOWNLOAD
            logMetricForEventAction(eventAction, lightWeightEvent)
            launch {
                openEventCoroutine(this@EventActionListener, lightWeightEvent, shortCode ?: "", isDownloaded)
            }
        }

        /**
         * Builds the download intent from the tapped event and short code, tagged with this list's
         * metric context.
         */
        internal fun startDownloadEventIntent(lightWeightEvent: LightWeightEvent, shortcode: String) {
            val intent = downloadEventIntent(context, lightWeightEvent, shortcode, "", getMetricContext())
            startActivity(intent)
        }

        internal fun startOpenEventIntent(lightWeightEvent: LightWeightEvent, eventSecret: String) {
            startActivity(openEventIntent(context,lightWeightEvent, eventSecret))
        }

        /**
         * Does not delete anything itself. It logs the attempt and shows a confirmation dialog
         * under TAG so onCreateView can find it again; the deletion runs in onEventDeleted once
         * confirmed.
         */
        override fun deleteEvent(lightWeightEvent: LightWeightEvent) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, lightWeightEvent)
            val deletionConfirmDialog = EventDeletionConfirmDialog.newInstance(lightWeightEvent).apply {
                setOnDeletedListener(this@BaseEventListFragment)
                setOnDismissedListener(this@BaseEventListFragment)
            }
            fragmentManager?.let { deletionConfirmDialog.show(it, EventDeletionConfirmDialog.TAG) }
        }

        private fun logMetricForEventAction(actionValue: TrackedParameterValue, event: LightWeightEvent) {
            AnalyticsEngine.logEventDirectoryMetrics(getMetricContext(), TrackedActionType.EVENT_DIRECTORY_ACTION, event, actionValue)
        }
    }

    /**
     * Collects the oids of downloaded events into a set, so duplicate rows "a", "b", "a" give {a,
     * b}. An empty cursor refreshes the empty view and a null one shows the error view. In both of
     * those cases the adapter receives an empty set, and the spinner always stops.
     */
    fun downloadedEventsUpdated(cursor: Cursor?) {
        val oids = HashSet<String>()
        if(cursor != null && cursor.moveToFirst()){
            do {
                oids.add(cursor.getString(cursor.getColumnIndex("oid")))
            } while (cursor.moveToNext())
        }
        else if(cursor !=null){
            updateEmptyView()
        }
        else{
            updateErrorView()
        }
        adapter?.swapDownloadedEvent(oids)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Asks the content provider for the oid of events whose is_downloaded equals "1". CursorLoader
     * delivers a new cursor when the provider reports a change on that URI.
     */
    inner class DownloadedEventsLoaderCallback : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            return CursorLoader(context!!, AppContentProvider.getEventsUri(), arrayOf("oid"), "is_downloaded = ?", arrayOf("1"), null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            downloadedEventsUpdated(data)
        }

        /**
         * Nothing to release here: the adapter keeps only the oid set built from the cursor, not
         * the cursor itself.
         */
        override fun onLoaderReset(loader: Loader<Cursor>) {

        }
    }

    inner class LightWeightEventsLoaderCallback : LoaderManager.LoaderCallbacks<List<Any>> {

        /**
         * Delegates to the subclass, whose loader decides what the list contains.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Any>> {
            return createLoader()
        }

        /**
         * With data, it hides the hint and sets hasMore from the loader before swapping the rows
         * in. It then resets the scroll listener's end state and checks again, so a short page can
         * trigger the next load at once. Null data shows the error view instead.
         */
        override fun onLoadFinished(loader: Loader<List<Any>>, data: List<Any>?) {
            if (data != null) {
                hideEventsListHint()
                adapter?.let {
                    it.setHasMore((loader as EventsListAsyncTaskLoader).hasMore())
                    it.swapData(data)
                }
                loadMoreListener?.let {
                    it.resetAtEnd()
                    it.checkHasReachedEnd()
                }
            } else {
                updateErrorView()
            }
            swipeRefreshLayout.isRefreshing = false
        }

        override fun onLoaderReset(loader: Loader<List<Any>>) {
            swipeRefreshLayout.isRefreshing = false
            // Clears the stored loader so it is not used after the LoaderManager has discarded it.
            this@BaseEventListFragment.loader = null
        }
    }

    fun showEventsListHint() {
        // The data center notice shows only when the switch is enabled and the stored data center
        // equals "eu".
        if (ApplicationDelegate.isDataCenterSwitchEnabled() && "eu" == PreferencesHelper.getSelectedAppDataCenter()) {
            dataCenterNotice?.visibility = View.VISIBLE
        } else {
            dataCenterNotice?.visibility = View.GONE
        }
        // The hint fades in over 300 ms.
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in).apply {
            duration = 300L
        }
        eventsListHint?.startAnimation(animation)
        eventsListHint?.visibility = View.VISIBLE
    }

    fun hideEventsListHint() {
        // The hint fades out over 150 ms. This runs before loaded data or a new search is shown.
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out).apply {
            duration = 150L
        }
        eventsListHint?.startAnimation(animation)
        eventsListHint?.visibility = View.GONE
    }

    companion object {
        /**
         * Bundle key for the empty view's item, written in onSaveInstanceState and read back in
         * onViewCreated.
         */
        const val EMPTY_VIEW_ITEM_STATE = "emptyStateParcelable"
    }
}
