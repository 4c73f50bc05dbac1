/*
 * Shows one session's detail screen as a single RecyclerView whose rows come from an ordered list
 * of section binders, plus the actions behind its bottom buttons. onCreate restores previously
 * built section data from the saved Bundle. buildOtherObjects then builds a binder for each
 * non-empty section, reusing restored lists instead of querying again, and stores the finished
 * adapter. onFinishFetchingAllRelatedObjects attaches that adapter, restores the scroll position
 * and starts the live Q&A and user-photo requests. Results come back as local broadcasts, handled
 * by a receiver that lives between onStart and onStop; they mutate the shared section models and
 * notify the adapter.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SimpleTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.cvent.oss.android.util.ThreadUtil;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two binder callback interfaces so the main section and photo binders can route
 * button taps to bottomButtonClicked and login-dialog outcomes to onOptionalLoginIgnored.
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements DetailOptionallyLoginCallback, SessionDetailMainCallback {
    private static final String TAG = SessionDetailFragment.class.getSimpleName();
    /**
     * Model for the header row at adapter position 0. Schedule, reminder and bookmark changes
     * mutate it and then call notifyItemChanged(0) instead of rebuilding the list.
     */
    private SessionDetailMainSection relatedMainData;
    /**
     * A null value in this and the next related lists means "not built yet". buildOtherObjects
     * queries only the null ones, and onSaveInstanceState parcels them, so a recreated fragment
     * reuses them without new queries.
     */
    private List<Presenter> relatedPresenters;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<SessionRow> relatedSubsessions;
    private List<SessionRow> relatedSessions;
    private List<Tag> relatedTags;
    /**
     * Kept in a field while a request is running. Its results arrive through the
     * fetchPhotosFinished and fetchPhotosFailed broadcasts, not through a return value.
     */
    private SessionUserPhotosFetcher photosFetcher;

    private RecyclerView recyclerView;
    private RecyclerViewListBindAdapter adapter;
    /**
     * Stays null when the photos section is not part of the list, so every use checks it first.
     */
    private SessionPhotoDataBinder photoDataBinder;
    /**
     * Both live Q&A binders are created only when the live_qa feature is on. The header starts
     * with empty text and gets its title only once an enabled state arrives.
     */
    private LiveQADataBinder liveQaDataBinder;
    private SectionHeaderDataBinder liveQASectionHeaderBinder;
    /**
     * Both observers are created anew in each onStart and released in onStop, so they only react
     * while the fragment is visible.
     */
    private BroadcastReceiver broadcastReceiver;
    private ContentObserver contentObserver;
    /**
     * Layout-manager scroll state captured in onPause, parcelled on save, and applied when the
     * adapter is attached again.
     */
    private Parcelable listState;
    private ExpandableText descriptionData;
    private DetailPhotosModel relatedPhotos;
    /**
     * Set in onActivityResult and consumed in onResume, so the share dialog opens only once the
     * fragment is resumed.
     */
    private boolean launchPhotoSharingDialog;
    /**
     * Camera result image. It is saved as a string and parsed back into a Uri on restore.
     */
    private Uri imagePath = null;
    /**
     * Decides in onStart whether the view-session action is registered with the host
     * GuideActivity.
     */
    private GameState gameState;
    private BookmarkHelper bookmarkHelper;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each list is stored as a typed Parcelable array because the Bundle holds arrays, not
        // lists. A null list is saved as null, so onCreate leaves that field null and
        // buildOtherObjects queries it again.
        super.onSaveInstanceState(outState);
        outState.putParcelable("session_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
        outState.putParcelableArray("session_tags", relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
        outState.putParcelableArray("session_presenters", relatedPresenters != null ? relatedPresenters.toArray(new Presenter[relatedPresenters.size()]) : null);
        outState.putParcelableArray("polls", relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray("surveys", relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null);
        outState.putParcelableArray("subsessions", relatedSubsessions != null ? relatedSubsessions.toArray(new SessionRow[relatedSubsessions.size()]) : null);
        outState.putParcelableArray("related_sessions", relatedSessions != null ? relatedSessions.toArray(new SessionRow[relatedSessions.size()]) : null);
        outState.putParcelable("recycler_layout_position", listState);
        if (imagePath != null){
            outState.putString("imagePath", imagePath.toString());
        }
        outState.putParcelable("allRelatedPhotos", relatedPhotos);
        // Cleared before parcelling so the restored copy does not register the view-session action
        // again on the next onStart. Only a brand new GameState keeps the default.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable("game_state", gameState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper();
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("session_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");
            relatedPhotos = savedInstanceState.getParcelable("allRelatedPhotos");

            Parcelable[] presentersArray = savedInstanceState.getParcelableArray("session_presenters");
            if (presentersArray != null) {
                relatedPresenters = SyncObject.restoreObjectFromParcelableArray(presentersArray, Presenter.class);
            }
            // The same local is reused, first for polls and then for surveys, under their two
            // separate keys.
            Parcelable[] surveysArray = savedInstanceState.getParcelableArray("polls");
            if (surveysArray != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(surveysArray, Survey.class);
            }
            surveysArray = savedInstanceState.getParcelableArray("surveys");
            if (surveysArray != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveysArray, Survey.class);
            }
            Parcelable[] subsessionsArray = savedInstanceState.getParcelableArray("subsessions");
            if (subsessionsArray != null) {
                relatedSubsessions = SyncObject.restoreObjectFromParcelableArray(subsessionsArray, SessionRow.class);
            }
            Parcelable[] relatedSessionsArray = savedInstanceState.getParcelableArray("related_sessions");
            if (relatedSessionsArray != null) {
                relatedSessions = SyncObject.restoreObjectFromParcelableArray(relatedSessionsArray, SessionRow.class);
            }
            Parcelable[] tagsArray = savedInstanceState.getParcelableArray("session_tags");
            if (tagsArray != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagsArray, Tag.class);
            }

            if (savedInstanceState.getString("imagePath") != null){
                imagePath = Uri.parse(savedInstanceState.getString("imagePath"));
            }

            // Without saved state a fresh GameState is made; with saved state it is the copy whose
            // register flag was cleared on save.
            gameState = savedInstanceState.getParcelable("game_state");
        } else {
            gameState = new GameState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout only needs the recycler and a progress bar. The list is filled later, once
        // the related objects are fetched.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations makes the many notifyItemChanged(0) calls rebind the
        // header in place instead of cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator = (SimpleItemAnimator) itemAnimator;
            animator.setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Applied after the adapter is set, so the saved position is used on the first layout
        // pass.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);

        // Guarded by the same flag that decides whether the live Q&A binders exist, so the
        // response always has a binder to update.
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            loadLiveQaState();
        }

        // fetchUserGeneratedPhotos reads relatedPhotos, which buildOtherObjects creates only when
        // there is a data model, hence the same guard.
        if (getDataModel() != null) {
            fetchUserGeneratedPhotos(false);
        }
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        super.buildOtherObjects(savedInstanceState);

        if (getDataModel() == null) {
            return;
        }

        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        final RecyclerViewListBindAdapter bindAdapter = new RecyclerViewListBindAdapter();

        LocalizationResIdHelper representativeTextHelper = new LocalizationResIdHelper(Session.class.getSimpleName().toLowerCase(Locale.US));
        Event selectedEvent = Event.getSelectedEvent();
        // The main section is reused if restored. Its callback and bookmark flag are still set on
        // every build, so the bookmark state is always read fresh from Bookmark.
        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }

        relatedMainData.setSessionDetailMainCallback(this);
        relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));

        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(getDataModel());

        // Update available schedule action and determine the button state based on session capacity feature
        AvailableAction availableAction = AvailableAction.ADD_TO_SCHEDULE;
        // With no schedule item the action stays ADD. An existing item makes it REMOVE, unless
        // that item is still pending_registration, which goes back to ADD.
        if (scheduleItem != null) {
            availableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus())) {
                availableAction = AvailableAction.ADD_TO_SCHEDULE;
            }
        }

        // Starts from the section's current enabled flag and is forced to disabled while a
        // registration or unregistration is pending. For example, a pending_unregistration item
        // yields REMOVE with the button disabled.
        boolean disableButton = !relatedMainData.isScheduleButtonEnabled();
        if (scheduleItem != null && (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus()) ||
                ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(scheduleItem.getRegistrationStatus()))) {
            disableButton = true;
        }

        // The capacity status combines whether the session is scheduled, whether the button is
        // disabled, the event's capacity integration flag and the current user.
        int sessionCapacityStatus = getDataModel().getCapacityStatus(
                availableAction == AvailableAction.REMOVE_FROM_SCHEDULE,
                disableButton,
                selectedEvent.getSessionCapacityIntegrationEnabled(),
                User.getInstance());

        // If scheduling is not allowed for the event and this capacity status, the button offers
        // no action at all, whatever was computed above.
        AvailableAction finalAction = Session.isSchedulingEnabled(selectedEvent.isSessionSchedulingEnabled(), sessionCapacityStatus) ?
                availableAction : AvailableAction.NO_AVAILABLE_ACTION;

        relatedMainData.setAvailableScheduleAction(finalAction);
        relatedMainData.setIsScheduleButtonEnabled(!disableButton);
        relatedMainData.setCapacityStatus(sessionCapacityStatus);

        dataBinders.add(new SessionMainSectionDataBinder(bindAdapter, this, relatedMainData));

        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            // Empty header text here. updateLiveQAState fills in the title once the server reports
            // live Q&A as enabled.
            liveQASectionHeaderBinder = new SectionHeaderDataBinder(bindAdapter, "", R.id.sessionDetail_liveQA_title);
            dataBinders.add(liveQASectionHeaderBinder);
            liveQaDataBinder = new LiveQADataBinder(bindAdapter, getOid(), null);
            dataBinders.add(liveQaDataBinder);
        }

        // Created once and then kept across saves, so a restored fragment rebinds the same
        // instance.
        if (descriptionData == null) {
            descriptionData = new ExpandableText(getDataModel().getSessionDescription());
        }
        if (!TextUtils.isEmpty(descriptionData.getText())) {
            SectionHeaderDataBinder descBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_description_title),
                    R.id.sessionDetail_description_title);
            dataBinders.add(descBinder);
            dataBinders.add(new DescriptiveTextDataBinder(bindAdapter, descriptionData));
        }

        if (relatedPresenters == null) {
            relatedPresenters = buildPresenters();
        }

        if (!relatedPresenters.isEmpty()) {
            SectionHeaderDataBinder presenterHeaderBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_presenters_title),
                    R.id.sessionDetail_presenters_title);
            dataBinders.add(presenterHeaderBinder);
            dataBinders.add(new PresenterDataBinder(bindAdapter, relatedPresenters));
        }

        if (relatedTags == null) {
            relatedTags = buildTags();
        }

        // Polls and surveys are matched against the session's tag names, so the set is built once
        // and passed to both queries.
        Set<String> tagsSet = new HashSet<>(relatedTags.size());
        for (Tag tag : relatedTags) {
            tagsSet.add(tag.getName());
        }

        if (relatedPolls == null) {
            relatedPolls = buildPolls(tagsSet, selectedEvent);
        }

        if (!relatedPolls.isEmpty()) {
            final SectionHeaderDataBinder pollsHeaderBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_live_polls_title),
                    R.id.sessionDetail_livePolls_title);
            dataBinders.add(pollsHeaderBinder);

            // When polls are not available yet, a caption row sits between the header and the poll
            // rows. Poll testers see a different caption.
            if (!getDataModel().isPollAvailable()) {
                String message;
                // Poll testers get a different message than other users.
                if (User.getInstance().isPollTester()) {
                    message = getString(R.string.session_detail_live_polls_tester_message);
                } else {
                    message = getString(R.string.session_detail_live_polls_not_available);
                }
                dataBinders.add(new SimpleTextDataBinder(bindAdapter, R.layout.session_detail_header_caption, R.id.session_detail_header_caption, message));
            }
            dataBinders.add(new SurveyPollDataBinder(bindAdapter, relatedPolls, getDataModel()));
            // Falls back to an empty event oid when no event is selected.
            String eventOid = (selectedEvent == null) ? "" : selectedEvent.getOid();
            final AlertBannerActions pollsBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .startDateTime(getDataModel().getStartDatetime())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(0)
                    .build();
            // The banner is inserted at index 1, right under the main section at index 0. If the
            // survey banner below also displays, it is inserted at index 1 later, which pushes
            // this one to index 2, so the survey banner shows first.
            if (pollsBanner.shouldDisplay()) {
                dataBinders.add(1, new AlertBannerDataBinder(
                        bindAdapter,
                        getString(R.string.session_detail_live_polls_call_to_action),
                        new AlertBannerCallback() {
                            @Override
                            public void onBannerClick() {
                                // Reads the adapter field, which is assigned only at the end of
                                // this method. That works because the click happens after the
                                // build has finished.
                                int position = adapter.getPosition(pollsHeaderBinder, 0);
                                recyclerView.smoothScrollToPosition(position);
                                AnalyticsEngine.logEventAlertAction(
                                        TrackedParameterValue.ALERT_POLL,
                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                        getOid(),
                                        getTableName());
                            }

                            @Override
                            public void onDismiss() {
                                // Records the dismissal through the banner itself and logs it. The
                                // row is not removed from the current adapter here.
                                pollsBanner.dismiss();
                                AnalyticsEngine.logEventAlertAction(
                                        TrackedParameterValue.ALERT_POLL,
                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                        getOid(),
                                        getTableName());
                            }
                        }
                ));
            }
        }

        if (relatedSurveys == null) {
            relatedSurveys = buildSurveys(tagsSet, selectedEvent);
        }

        if (!relatedSurveys.isEmpty()) {
            final SectionHeaderDataBinder surveysHeaderBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_surveys_title),
                    R.id.sessionDetail_surveys_title);
            dataBinders.add(surveysHeaderBinder);

            dataBinders.add(new SurveyPollDataBinder(bindAdapter, relatedSurveys, getDataModel()));
            String eventOid = (selectedEvent == null) ? "" : selectedEvent.getOid();
            // Unlike the polls banner, this one is given only an end time, no start time, and type
            // 1 instead of type 0.
            final AlertBannerActions surveysBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(1)
                    .build();
            if (surveysBanner.shouldDisplay()) {
                dataBinders.add(1, new AlertBannerDataBinder(
                        bindAdapter,
                        getString(R.string.session_detail_surveys_call_to_action),
                        new AlertBannerCallback() {
                            @Override
                            public void onBannerClick() {
                                int position = adapter.getPosition(surveysHeaderBinder, 0);
                                recyclerView.smoothScrollToPosition(position);
                                AnalyticsEngine.logEventAlertAction(
                                        TrackedParameterValue.ALERT_SURVEY,
                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                        getOid(),
                                        getTableName());
                            }

                            @Override
                            public void onDismiss() {
                                surveysBanner.dismiss();
                                AnalyticsEngine.logEventAlertAction(
                                        TrackedParameterValue.ALERT_SURVEY,
                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                        getOid(),
                                        getTableName());
                            }
                        }
                ));
            }
        }

        if (relatedSubsessions == null) {
            relatedSubsessions = buildSubsessions();
        }

        if (!relatedSubsessions.isEmpty()) {
            SectionHeaderDataBinder subsessionBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_subsessions_title),
                    R.id.sessionDetail_subsessions_title);
            dataBinders.add(subsessionBinder);
            dataBinders.add(new SessionRowDataBinder(bindAdapter, relatedSubsessions));
        }

        // Planner photos are reloaded when the model is new or has not loaded them yet. A restored
        // model keeps its user photos, since only the planner list is replaced.
        if (relatedPhotos == null || !relatedPhotos.isPlannerPhotosLoaded()) {
            if (relatedPhotos == null) {
                relatedPhotos = new DetailPhotosModel();
            }

            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        relatedPhotos.setSessionDetailMainCallback(this);

        // The photos section also appears with zero planner photos if social sharing and My Stuff
        // are both enabled, so the user has a place to add photos.
        if (relatedPhotos.plannerPhotosCount() > 0 ||
                (isSocialSharingEnabledForEvent() && new OpenedEvent().isMyStuffEnabled())) {
            SectionHeaderDataBinder photosBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_photos_title),
                    R.id.sessionDetail_photos_title);
            dataBinders.add(photosBinder);
            photoDataBinder = new SessionPhotoDataBinder(bindAdapter, relatedPhotos, "activities", getOid(), getActivity());
            dataBinders.add(photoDataBinder);
        }


        if (relatedSessions == null) {
            relatedSessions = buildRelatedActivities();
        }
        if (!relatedSessions.isEmpty()) {
            SectionHeaderDataBinder relatedActivitiesBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_related_sessions_title),
                    R.id.sessionDetail_relatedSessions_title);
            dataBinders.add(relatedActivitiesBinder);
            dataBinders.add(new SessionRowDataBinder(bindAdapter, relatedSessions));
        }
        // Documents are not cached in a field or saved, so they are filtered again on every build.
        List<Asset> documents = buildDocuments();
        if (!documents.isEmpty()) {
            SectionHeaderDataBinder docsBinder = new SectionHeaderDataBinder(bindAdapter,
                    getString(R.string.session_detail_documents_title),
                    R.id.sessionDetail_documents_title);
            dataBinders.add(docsBinder);
            dataBinders.add(new DocsDataBinder(bindAdapter, documents));
        }

        // Tags get no section header. The binder receives a URL template in which each tag's oid
        // fills the %s.
        if (relatedTags != null && !relatedTags.isEmpty()) {
            dataBinders.add(new TagDataBinder(bindAdapter, relatedTags, getSessionTagBaseUrl(), getTableName(), representativeTextHelper));
        }

        // The adapter field is assigned only once all binders are added, so code that reads the
        // field never sees a half-built list.
        bindAdapter.addAllBinder(dataBinders);
        adapter = bindAdapter;
    }

    /**
     * Runs from the liveQAStateChanged broadcast. It does nothing when the fragment is detached or
     * the state is disabled, so the live Q&A header keeps its empty text until an enabled state is
     * parsed.
     */
    private void updateLiveQAState(String jsonData) {
        try {
            if (isAdded()) {
                JSONObject jsonObject = new JSONObject(jsonData);
                SessionLiveQAState state = new SessionLiveQAState(jsonObject);
                if (liveQaDataBinder != null && state.isEnabled()) {
                    liveQaDataBinder.updateLiveQaState(state);
                    liveQASectionHeaderBinder.setText(getString(R.string.session_detail_live_q_a_title));
                    // A full refresh, because both the header text and the live Q&A row change.
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "loadLiveQaState", "Activity might be destroyed - " + e.getMessage());
        }
    }

    private void loadLiveQaState() {
        // Fire-and-forget GET. The response goes to LiveQAStateCallback by class, and that
        // callback hands the JSON back through a broadcast.
        String url = getLiveQaStateUrl();
        CompassHttpClient.getInstance().get(url, null, null).dispatch(LiveQAStateCallback.class);
    }

    private String getLiveQaStateUrl() {
        // The URL is the V3 live Q&A state endpoint with this session's oid appended as a path
        // segment.
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE);
        compassUriBuilder.appendPath(getOid());
        return compassUriBuilder.toString();
    }

    private String getSessionTagBaseUrl() {
        Event selectedEvent = Event.getSelectedEvent();
        // The activities-list route is used only when the event exists, the app-level flag is on
        // and the event's own flag is on; any of them missing gives the topic-list route.
        if (selectedEvent != null &&
            ApplicationSettings.isFeatureEnabled("updated_schedule_format") &&
            selectedEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)) {
            return "nx://activities/?tag_oid=%s&queryPageSize=20";
        } else {
            return "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20";
        }
    }

    @Override
    protected String getDetailContentTitle() {
        // Returns null when there is no data model yet.
        return (getDataModel() != null) ? getDataModel().getName() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                // Matches the request code used to start the camera in bottomButtonClicked. The
                // share dialog is only flagged here and opened later in onResume.
                case 100:
                    if (getActivity() != null) {
                        launchPhotoSharingDialog = true;
                        imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
                    }
                    break;
                // Shows a short confirmation snackbar, and only while the view exists.
                case 555:
                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.live_q_a_question_submitted, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                // Matches the request code set on the reminder dialog as its target. Its extra
                // tells whether a reminder was created or updated, which becomes the header's
                // reminder flag before row 0 is refreshed.
                case 9001:
                    if (getView() == null) {
                        break;
                    }
                    boolean wasModified = data.getBooleanExtra("CREATED_OR_UPDATED", false);
                    if (relatedMainData != null) {
                        relatedMainData.setHasReminder(wasModified);
                        if (adapter != null) {
                            adapter.notifyItemChanged(0);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        // Registration happens on every start. The view-session player action is sent only while
        // gameState allows it and the host is a GuideActivity.
        super.onStart();
        registerBroadcastReceiverAndContentObserver();

        if (gameState.shouldRegisterPlayerAction() &&
            getActivity() instanceof GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the dialog is shown, so a later resume does not open it
        // again.
        if (launchPhotoSharingDialog) {
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath);
        }
    }

    private void showPhotoShareDialog(Uri img) {
        // Packages the captured image with this session's table and oid as a photo share.
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(getTableName());
        sharedItem.setEntityOid(getOid());
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(img);
        showShareDialog(sharedItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiverAndContentObserver();
    }

    /**
     * Track and parent session are looked up by oid, and their names fall back to null when not
     * found. The time text is formatted in the selected event's time zone.
     */
    private SessionDetailMainSection buildMainSection() {
        Asset imageAsset = getDataModel().imageMainAsset();
        Track sessionTrack = Track.findFirstByOid(Track.class, getDataModel().getTrackOid());
        Session parentSession = SyncObject.findFirstByOid(Session.class, getDataModel().getParentSessionOid());

        return new SessionDetailMainSection.Builder()
                .oid(getDataModel().getOid())
                .tableName("activities")
                .sessionName(getDataModel().getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(getDataModel().getStartDatetime(), getDataModel().getEndDatetime(), Event.getSelectedEventTimeZone(), true))
                .imageUrl(imageAsset != null ? imageAsset.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName()).locationOid(getDataModel().getLocationOid())
                .parentName(parentSession != null ? parentSession.getName() : null).parentOid(getDataModel().getParentSessionOid())
                .trackName(sessionTrack != null ? sessionTrack.getName() : null)
                .trackColor(sessionTrack != null ? sessionTrack.getColor() : null)
                .codeName(getDataModel().getSessionCode())
                .iconName(getDataModel().getIconName())
                .isSubsession(Session.isSubsession(getDataModel()))
                .hasSubsessions(Session.hasSubsessions(getDataModel()))
                .hasReminder(Reminder.reminderExistsFor(getDataModel()))
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .build();
    }

    private List<Presenter> buildPresenters() {
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    /**
     * When the event's poll feature is off this returns an immutable empty list. Being non-null,
     * it is cached, so the query is not attempted again until the field is cleared.
     */
    private List<Survey> buildPolls(Set<String> tags, Event e) {
        if (! e.featureEnabled(Event.Feature.POLL)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
    }
    private List<Survey> buildSurveys(Set<String> tags, Event e) {
        if (! e.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
    }

    private List<SessionRow> buildSubsessions() {
        return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    private List<SessionRow> buildRelatedActivities() {
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        return getDataModel().imageDetailAssets();
    }

    /**
     * Keeps only assets whose type is exactly "DOCUMENT". For example, three assets typed
     * DOCUMENT, IMAGE and DOCUMENT yield a two-item list, in their original order.
     */
    private List<Asset> buildDocuments() {
        List<Asset> documentAssets = new ArrayList<>();
        for (Asset asset : getDataModel().documentAssets()) {
            if ("DOCUMENT".equals(asset.getAssetType())) {
                documentAssets.add(asset);
            }
        }
        return documentAssets;
    }

    private List<Tag> buildTags(){
        // Sorted by name, case-insensitively, so the tag rows and the tag-name set follow that
        // order.
        return Tag.getRelatedTagsForEntity("activities", getDataModel().getOid(),
                "name COLLATE NOCASE ASC");
    }

    /**
     * Listens on the in-process LocalBroadcastManager for nine actions. It also watches the
     * selected event's content URI and fully refreshes the list on any change.
     */
    private void registerBroadcastReceiverAndContentObserver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        intentFilter.addAction("com.pelnenix.messagingChange");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userChanged");
        intentFilter.addAction("com.pelnenix.photo.shareFinished");
        intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        intentFilter.addAction("com.pelnenix.session.detail.liveQAStateChanged");
        intentFilter.addAction("com.pelnenix.fetchPhotosFailed");
        intentFilter.addAction("com.pelnenix.fetchPhotosFinished");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event is read when each broadcast arrives, not when the receiver is
                // registered.
                Event event = Event.getSelectedEvent();
                String action = intent.getAction();
                switch (action) {
                    // These user and messaging changes can affect any row, so the whole list
                    // rebinds.
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                    case "com.pelnenix.userUpdated":
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.userChanged":
                        Event selectedEvent = Event.getSelectedEvent();
                        if (selectedEvent != null) {
                            // A user switch clears the one-time photosDialog flag, so the offline
                            // photo dialog can appear once more.
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(selectedEvent.getOid(), "photosDialog", false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.photo.shareFinished":
                        // After a share, user photos are refetched even if they were loaded
                        // before.
                        fetchUserGeneratedPhotos(true);
                        break;
                    case "com.pelnenix.schedule.scheduleItemsChanged":
                        String changeType = intent.getStringExtra("changeType");
                        String changedOid = intent.getStringExtra("changedOid");
                        String oid = getDataModel() != null ? getDataModel().getOid() : null;
                        // Only changes for this session are handled. For example, "sessionsAdded"
                        // on a session that is not full sets REMOVE_FROM_SCHEDULE and re-enables
                        // the button.
                        if (changedOid.equals(oid)) {
                            boolean refreshViewsInstantly = true;
                            boolean disableButton = false;
                            switch (changeType) {
                                case "sessionsAdded":
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.REMOVE_FROM_SCHEDULE);
                                    }
                                    disableButton = false;
                                    break;
                                case "sessionsRemoved":
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.ADD_TO_SCHEDULE);
                                    }
                                    disableButton = false;
                                    break;
                                case "sessionsPending":
                                    disableButton = true;
                                    break;
                                case "sessionsFull":
                                    // Also stores "full" on the model, so later added or removed
                                    // events leave the action as NO_AVAILABLE_ACTION.
                                    relatedMainData.setAvailableScheduleAction(AvailableAction.NO_AVAILABLE_ACTION);
                                    getDataModel().setSessionState("full");
                                    disableButton = false;
                                    break;
                            }

                            // Capacity statuses 4 and 7 delay the refresh of the main section
                            if ((relatedMainData.getCapacityStatus() == Session.CAPACITY_PENDING || relatedMainData.getCapacityStatus() == Session.CAPACITY_REGISTERED_FULL) && !disableButton) {
                                refreshViewsInstantly = false;
                            }

                            // Re-enables the button that bottomButtonClicked disabled, unless the
                            // change is still pending.
                            relatedMainData.setIsScheduleButtonEnabled(!disableButton);
                            boolean sessionFeatureEnabled = (event != null) && event.getSessionCapacityIntegrationEnabled();
                            // The capacity status is recomputed from the updated action, so the
                            // header reflects the new state.
                            relatedMainData.setCapacityStatus(getDataModel().getCapacityStatus(relatedMainData.getAvailableScheduleAction() == AvailableAction.REMOVE_FROM_SCHEDULE,
                                    disableButton, sessionFeatureEnabled, User.getInstance()));

                            if (!refreshViewsInstantly) {
                                // The refresh runs 700 ms later on the main thread.
                                ThreadUtil.runOnMainThreadDelayed(() -> adapter.notifyItemChanged(0), 700);
                            } else {
                                adapter.notifyItemChanged(0);
                            }
                        }
                        break;
                    case "com.pelnenix.session.detail.liveQAStateChanged":
                        String liveQaStateJson = intent.getStringExtra("liveQAStateData");
                        updateLiveQAState(liveQaStateJson);
                        break;
                    case "com.pelnenix.fetchPhotosFailed":
                        String errorMessage = intent.getStringExtra("com.pelnenix.fetchPhotosError");
                        photosFinishedDownloadingWithError(errorMessage);
                        break;
                    case "com.pelnenix.fetchPhotosFinished":
                        // The fetched assets arrive as a parcelable list in the broadcast.
                        ArrayList<Asset> assets = intent.getParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets");
                        photosFinishedDownloading(assets);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);

        // The handler is on the main looper, so onChange runs on the main thread where the adapter
        // may be touched. The one-argument form forwards to the two-argument form.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        };

        Event event = Event.getSelectedEvent();
        if (event == null || contentObserver == null) {
            return;
        }

        // notifyForDescendants is false, so only changes notified on this exact event URI trigger
        // a refresh. Registration is skipped when the URI is null or empty.
        Uri eventUri = AppContentProvider.getEventUri(event);
        if (eventUri != null && !TextUtils.isEmpty(eventUri.toString())) {
            getActivity().getContentResolver().registerContentObserver(eventUri, false, contentObserver);
        }
    }
    private void unregisterBroadcastReceiverAndContentObserver(){
        // The field is nulled, so a second call skips the receiver.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Without forceRefresh, photos already loaded are just rebound. Offline, only a one-time
     * dialog is shown. Online, an authenticated user with social sharing triggers a fresh fetch;
     * anyone else simply gets the photos already in the model.
     */
    private void fetchUserGeneratedPhotos(boolean forceRefresh) {
        if (!forceRefresh && relatedPhotos.isUserPhotosLoaded()) {
            populatePhotos();
            return;
        }

        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Event selectedEvent = Event.getSelectedEvent();
            // The dialog needs planner photos, an activity, an event and the per-event flag still
            // false. Setting the flag afterwards limits it to once, until a successful download or
            // a user change clears it again.
            if (relatedPhotos.plannerPhotosCount() > 0 && getActivity() != null
                    && selectedEvent != null && !PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(selectedEvent.getOid(), "photosDialog")) {
                SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(),
                        R.string.universal_connection_failure,
                        R.string.detail_user_photo_fetching_error_message,
                        R.string.universal_ok);
                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(selectedEvent.getOid(), "photosDialog", true);
            }
        } else {
            if (photoDataBinder != null) {
                // The spinner is cleared by populatePhotos, whichever branch or broadcast ends the
                // load.
                photoDataBinder.setLoading(true);
            }
            if (AuthenticationHelper.isAuthenticated() && isSocialSharingEnabledForEvent()) {
                // Old user photos are dropped before the request, so a failed fetch does not keep
                // showing stale ones.
                relatedPhotos.clearUserCreatedPhotos();
                photosFetcher = new SessionUserPhotosFetcher();
                photosFetcher.fetchPhotosFor(getOid());
            } else {
                populatePhotos();
            }
        }
    }

    @Override
    protected String setupTitleBarText() {
        if (getActivity() != null) {
            String detailTitle = getDataModel() != null ? getDataModel().getName() : "";
            getActivity().setTitle(detailTitle);
            return detailTitle;
        }
        return null;
    }

    @Override
    Class getDataModelClass() {
        return Session.class;
    }

    @Override
    public void bottomButtonClicked(int idx) {
        switch(idx) {
            case 0:
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                SessionDetailReminderDialogFrag frag = new SessionDetailReminderDialogFrag();
                frag.setTargetFragment(this, 9001);
                frag.setRemindable(getDataModel());
                frag.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
                break;
            case 2:
                Session session = getDataModel();
                if (session == null) {
                    return;
                }

                // The button is disabled at once so repeated taps are blocked. The
                // scheduleItemsChanged broadcast handler decides when it comes back.
                relatedMainData.setIsScheduleButtonEnabled(false);

                boolean shouldRegisterForSession = false;
                // The add-session player action is sent only when adding, and only from a
                // GuideActivity host.
                if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE &&
                    getActivity() instanceof GuideActivity) {
                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
                }

                if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE) {
                    shouldRegisterForSession = true;
                }
                Event selectedEvent = Event.getSelectedEvent();
                if (selectedEvent != null) {
                    // The app-level session_capacity flag picks the capacity-aware handler over
                    // the legacy one. With no selected event, neither runs and the button stays
                    // disabled.
                    if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                        SessionRequirements.handleSessionSchedulingRequest(selectedEvent.getOid(), getDataModel(), shouldRegisterForSession, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    } else {
                        SessionRequirements.handleSessionSchedulingRequestLegacy(selectedEvent.getOid(), getDataModel(), shouldRegisterForSession, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    }
                }
                break;
            case 3: // Bookmark
                //check if user is logged in or login is not required for bookmarks
                boolean optionalLoginEnabled = AuthenticationHelper.isAuthenticated() || AppSetting.settingEnabledForKey("loginToSyncBookmarks");
                // The dialog type 0 passed here is what onOptionalLoginIgnored checks in order to
                // still toggle the bookmark.
                if (!optionalLoginEnabled) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
                break;

            case 4:
                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, getTableName(), getOid());
                // The metric is logged before the redirect check, so it is recorded even when the
                // action is redirected.
                if (!actionRedirected(SyncableAction.PHOTO)) {
                    // Lets the camera handler resolve the intent used to take a picture.
                    CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                        @Override
                        public void onIntentResolved(Intent intent) {
                            if (intent != null) {
                                // The same request code is handled in onActivityResult as a camera
                                // result.
                                startActivityForResult(intent, 100);
                            }
                        }
                    });
                }
                break;

        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialogFragment) {
        Bundle args = dialogFragment.getArguments();
        if (args == null) {
            return;
        }
        int dialogType = args.getInt("optionalLoginDialogType");

        if (dialogType == 0) { //bookmarks
            handleToggleBookmark();
        }
    }

    private void handleToggleBookmark() {
        if (relatedMainData == null) {
            return;
        }
        // Optimistic toggle: the header flips and refreshes right away, while the bookmark is
        // saved asynchronously.
        boolean isBookmarked = !relatedMainData.isBookmarked();
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isBookmarked);
        relatedMainData.setIsBookmarked(isBookmarked);
        adapter.notifyItemChanged(0);
    }

    @Override
    protected String getTableName() {
        return "activities";
    }

    /**
     * A successful download clears the one-time offline dialog flag, so a later offline attempt
     * can warn the user again.
     */
    public void photosFinishedDownloading(List<Asset> assets) {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(selectedEvent.getOid(), "photosDialog", false);
        }
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }
        relatedPhotos.setUserCreatedPhotos(assets);
        populatePhotos();
    }

    public void photosFinishedDownloadingWithError(String errorMessage) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", errorMessage);
        // A model created here has no user photos. An existing one gets an empty list, so photos
        // from before the failure are not shown.
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        } else {
            relatedPhotos.setUserCreatedPhotos(Collections.<Asset>emptyList());
        }
        populatePhotos();
    }

    private void populatePhotos() {
        // Ends the spinner and rebinds the photos. Nothing happens if the photos section was never
        // built.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(relatedPhotos);
        }
    }
    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        // External reference and source stay null when there is no model. The page view is still
        // tracked under the "activity" type.
        String externalRef = null;
        String externalSource = null;
        if (getDataModel() != null) {
            externalRef = getDataModel().getExternalRef();
            externalSource = getDataModel().getExternalSource();
        }
        CCPageViewFact.track("activity", getOid(), externalRef, externalSource);
    }
    /**
     * Static and dispatched by class, so it holds no reference to the fragment. It hands the
     * result back by broadcast, which only a started fragment receives.
     */
    public static class LiveQAStateCallback extends HttpDispatch.Callback {
        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean cached) {
            // A response without JSON sends no broadcast, so the live Q&A header keeps its empty
            // text.
            if (result.json != null) {
                Intent responseIntent = new Intent();
                responseIntent.setAction("com.pelnenix.session.detail.liveQAStateChanged");
                // A JSONObject is turned into a string through the instrumentation helper; any
                // other JSON value, such as an array, uses its own toString.
                responseIntent.putExtra("liveQAStateData", !(result.json instanceof JSONObject) ? result.json.toString() : JSONObjectInstrumentation.toString((JSONObject) result.json));
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(responseIntent);
            }
        }
    }
}
