/*
 * Shows the event schedule as a recycler list whose data comes from a list view model held in the
 * child fragment manager. onCreate picks a schedule filter and hands it to the view model. The
 * filter comes from the view model's saved state on rotation, otherwise from the
 * "filterQueryString" argument, and otherwise from the activity intent's data string. onStart or
 * setUserVisibleHint starts loading, logs the page view and triggers the view-schedule
 * achievement, but only while the page is visible to the user. Callbacks are attached in onStart
 * and detached in onStop. The load callback builds the adapter once, then feeds it each new item
 * list, and subclasses adjust behaviour through hooks such as loadData, getListHeaderDisplayMode
 * and postOnLoadFinished.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.databinding.ObservableArrayList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleItemAnimator;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.ScheduleDialogHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyScheduleRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base list fragment for Schedule items.
 */
public class BaseScheduleListFragment extends RecyclerFragment {

    protected BaseScheduleListViewModel listViewModel;
    protected ScheduleDialogHelper scheduleDialogHelper;
    private EntityPolicyHelper entityPolicyHelper;
    protected ScheduleFilter scheduleFilter;
    /**
     * Last value passed to setUserVisibleHint, kept so that call can tell a hidden-to-visible
     * change from a repeated hint.
     */
    private boolean isVisible;
    /**
     * Created on the first load result that has a selected event, then reused for every later
     * result.
     */
    protected ScheduleListRecyclerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        entityPolicyHelper = new EntityPolicyHelper();
        scheduleDialogHelper = new ScheduleDialogHelper();
        // Subclasses choose the view model type through getListViewModelClass and the watched
        // content through getObservedUri.
        listViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), getListViewModelClass());
        listViewModel.setObservedUri(getObservedUri());

        Bundle bundle = getArguments();
        // Saved state wins over the argument. If the view model returned a null filter after
        // rotation, the intent fallback below still applies.
        if(savedInstanceState != null){
            //Rotation
            scheduleFilter = listViewModel.getScheduleFilter();
        }else if(bundle != null && !TextUtils.isEmpty(bundle.getString("filterQueryString"))){
            //Filtered query
            scheduleFilter = new ScheduleFilter(bundle.getString("filterQueryString"));
        }

        if(scheduleFilter == null && !TextUtils.isEmpty(getActivity().getIntent().getDataString())){
            //Default query intent
            scheduleFilter = new ScheduleFilter(getActivity().getIntent().getDataString());
        }

        // May be null when none of the three sources supplied a filter.
        listViewModel.setInitialScheduleFilter(scheduleFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Adds vertical dividers between rows and the schedule-specific item animator to the
        // recycler created by the superclass.
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(decoration);
        getRecyclerView().setItemAnimator(new ScheduleItemAnimator());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity title is replaced only when the launch extra is non-empty; otherwise it
        // stays as it was.
        String rootTitle = getActivity().getIntent().getStringExtra("launch_item_display_name");
        if (!TextUtils.isEmpty(rootTitle)) {
            getActivity().setTitle(rootTitle);
        }
        // Callbacks are attached before loadData so the load result has a receiver in this
        // fragment.
        setupViewModelCallbacks();
        // A page that is not visible to the user does not load here; it loads later when
        // setUserVisibleHint(true) arrives.
        if(getUserVisibleHint()){
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        clearViewModelCallbacks();
        if(getUserVisibleHint()){
            // While visible, the flag is true on a real stop and false during a configuration
            // change such as rotation, when the fragment is about to be recreated.
            enableReloadWhenContentChanged(!getActivity().isChangingConfigurations());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Going from visible to hidden turns on reload-on-change. Going from hidden to visible
        // repeats the onStart work, but only once attached; before attach, onStart does it
        // instead.
        if(!isVisibleToUser && isVisible){
            enableReloadWhenContentChanged(true);
        }else if(isVisibleToUser && !isVisible && isAdded()){
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }
        // Updated after the comparisons so they see the previous state.
        isVisible = isVisibleToUser;
    }

    protected void logEventPageViewedMetrics(){
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());
        // Sends the fragment arguments and the view title along with a list or filtered-list view
        // type.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                getAnalyticsType(),
                "activities",
                getArguments(),
                parameters);
    }

    /**
     * Checks to a trigger a game achievement when this view page is viewed.
     */
    protected void triggerPageViewedGameAchievement() {
        triggerGameAchievement(PlayerAction.TriggerName.VIEW_SCHEDULE);
    }

    /**
     * Achievements are registered only through a GuideActivity host; with any other host the call
     * does nothing.
     */
    protected void triggerGameAchievement(PlayerAction.TriggerName triggerName) {
        //We must be sure this is used only within the GuideActivity scope.
        if(getActivity() instanceof GuideActivity){
            ((GuideActivity)getActivity()).registerPlayerAction(triggerName);
        }
    }

    protected String getAnalyticsTitle(){
        return getString(R.string.analytics_schedule_page_view_title);
    }

    protected TrackedParameterType getAnalyticsType(){
        // Counts as filtered only when a filter exists and reports hasFilter; a null filter gives
        // the plain list type.
        return scheduleFilter != null && scheduleFilter.hasFilter() ? TrackedParameterType.VIEW_TYPE_FILTERED_LIST :
                TrackedParameterType.VIEW_TYPE_LIST;
    }

    protected void loadData(boolean restart){
        // The base list loads with the current filter and no query or query-all text.
        loadList(null, scheduleFilter, null, restart);
    }

    @Override
    protected Uri getListUri() {
        // No list URI is used by this fragment; data is loaded through listViewModel.
        return null;
    }

    /**
     * Get the empty view mode when a list is empty.
     * @return  1 when a filter is applied (search mode), 0 otherwise.
     */
    protected int getListEmptyViewMode(){
        return scheduleFilter != null && scheduleFilter.hasFilter() ? 1 : 0;
    }

    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass(){
        return BaseScheduleListViewModel.class;
    }

    protected Uri getObservedUri(){
        // Observes the "activity-tracks" list URI of the selected event.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build();
    }

    protected void setupViewModelCallbacks(){
        if (listViewModel == null) {
            return;
        }

        listViewModel.setCallback(getOnListFinishLoadingCallback());
        listViewModel.setOnUserActionsCallback(getOnUserActionCallback());
    }

    protected void clearViewModelCallbacks(){
        if(listViewModel == null){
            return;
        }
        // Detaches both the load callback and the user-action callback so the view model stops
        // calling into a stopped fragment.
        listViewModel.clearCallback();
        listViewModel.clearUserAction();
    }

    protected boolean loadList(String query, ScheduleFilter scheduleFilter, String queryAll, boolean restart){
        return listViewModel.loadScheduleListData(query, scheduleFilter, queryAll, restart);
    }

    protected ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>> getOnListFinishLoadingCallback(){
        return new ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>>() {
            @Override public void onLoadFinished(ObservableArrayList<ScheduleListItemViewModel> oldItems, final ObservableArrayList<ScheduleListItemViewModel> items) {
                final Event selectedEvent = Event.getSelectedEvent();
                // Without a selected event the results are dropped and the loading state is left
                // unchanged.
                if(selectedEvent == null){
                    return;
                }
                final String eventOID = selectedEvent.getOid();
                if(adapter == null){
                    // The time zone and time format come from the event at first creation and are
                    // not refreshed on later loads. The toggle listener also keeps that first
                    // event OID.
                    adapter = new ScheduleListRecyclerAdapter(TimeZone.getTimeZone(selectedEvent.getTimeZone()), getEventTimeFormat(selectedEvent));
                    adapter.setOnToggleListener(new ScheduleListRecyclerAdapter.OnToggleListener() {
                        @Override
                        public void onChange(int position, String itemOID, boolean isAdded, boolean hasReachedCapacity) {
                            if(isAdded){
                                //Item has been added to the user schedule.
                                triggerGameAchievement(PlayerAction.TriggerName.ADD_SESSION);
                            }
                            // hasReachedCapacity is not forwarded; the view model receives only
                            // the event, position, item and the added flag.
                            handleAddToScheduleAction(eventOID, position, itemOID, isAdded);
                        }
                    });
                }

                // Only the first result (no previous items) scrolls to the current time; reloads
                // keep the user's scroll position.
                boolean autoScroll = oldItems == null;
                ((EmptyScheduleRecyclerView)getRecyclerView()).setEmptyViewMode(getListEmptyViewMode());

                // Header mode and event flags are reapplied on every result, before setItems, so
                // they follow the current event.
                adapter.setHeaderDisplayMode(getListHeaderDisplayMode());
                adapter.setScheduleAddEnabled(selectedEvent.isSessionSchedulingEnabled());
                adapter.setSessionCapacityIntegrationEnabled(selectedEvent.getSessionCapacityIntegrationEnabled());
                adapter.setItems(items);
                // Attaches the adapter only once, so a reload does not reset the recycler.
                if(getRecyclerView().getAdapter() != adapter){
                    getRecyclerView().setAdapter(adapter);
                }
                setLoading(false);

                //Auto scroll
                handleAutoScrolledPosition(autoScroll);

                // Hook for subclasses that runs after items are shown and scrolled.
                postOnLoadFinished();
            }
        };
    }


    protected BaseScheduleListViewModel.OnUserActionsCallback getOnUserActionCallback(){
        return new BaseScheduleListViewModel.OnUserActionsCallback() {
            @Override
            public void onSuccess(boolean isAdded) {
                 // Only additions show a toast; removals are silent.
                 if(isAdded){
                     Toast.makeText(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getResources().getString(R.string.schedule_added_to_schedule_message),
                             Toast.LENGTH_SHORT).show();
                 }
            }
        };
    }

    protected void handleAutoScrolledPosition(boolean autoScroll){
        Event selectedEvent = Event.getSelectedEvent();
        if(selectedEvent == null || getRecyclerView() == null){
            return;
        }

        if(autoScroll){
            // Finds the row closest to now in the event's time zone. A result of -1 (no match)
            // scrolls to the top instead.
            int autoScrollToPosition = adapter.getClosestPositionToDate(Calendar.getInstance(TimeZone.getTimeZone(selectedEvent.getTimeZone())));
            getRecyclerView().scrollToPosition(autoScrollToPosition == -1 ? 0 : autoScrollToPosition);
        }
    }

    protected int getListHeaderDisplayMode(){
        // Default header mode 0; the multi-day subclass returns 1 when headers should show.
        return 0;
    }

    protected void handleAddToScheduleAction(String eventOid, int position, String itemOid, boolean isAdded){
        if(listViewModel != null){
            // The toggle is ignored if the view model is missing.
            listViewModel.toggleAddToScheduleForLimitedCapacitySession(eventOid, position, itemOid, isAdded);
        }
    }

    protected void postOnLoadFinished(){}

    protected void enableReloadWhenContentChanged(boolean isEnable){
        if(listViewModel != null) {
            listViewModel.setEnableReloadWhenContentChanged(isEnable);
        }
    }

    @Override
    protected int getContentId(){
        return R.layout.schedule_list_layout;
    }

    private SimpleDateFormat getEventTimeFormat(Event selectedEvent) {
        SimpleDateFormat dateFormat;
        // With the device's 24-hour setting, a time shows as "14:05"; otherwise as "2:05 PM".
        // Either way it is formatted in the event's time zone, not the device's.
        if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone(selectedEvent.getTimeZone()));
        return dateFormat;
    }

}
