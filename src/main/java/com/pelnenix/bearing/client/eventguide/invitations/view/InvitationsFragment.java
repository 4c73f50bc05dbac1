/*
 * Hosts the invitations list screen: a CursorLoader queries the selected event's "invitations"
 * content and passes the cursor rows to InvitationsAdapter, while an empty-list view changes with
 * login state. While the fragment is started, a local broadcast receiver and a content observer on
 * the "my-schedule" list react to declines, create and edit requests, user updates and schedule
 * changes. Most of these restart the loader, which refills the adapter in onLoadFinished.
 * Page-view metrics are logged whenever the page is visible to the user.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

public class InvitationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = "InvitationsFragment";

  private BroadcastReceiver receiver;
  private ContentObserver contentObserver;

  /**
   * Created in onCreateView; loader callbacks and isPageEmpty check it for null because they can
   * run without a view.
   */
  InvitationsAdapter adapter;
  private EmptyListViewHolder emptyListViewHolder;

  public InvitationsFragment() {
    //default constructor
  }

  protected boolean isPageEmpty() {
    // Counts as empty before onCreateView has created the adapter, as well as when no rows are
    // loaded.
    return adapter == null || adapter.getItemCount() == 0;
  }

  @Override
  protected Uri getListUri() {
    return EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build();
  }

  public void logPageViewedMetrics() {
    TrackedParameterMap viewTypeData = getMetricsStringValues();
    if (getActivity() != null && getActivity().getTitle() != null) {
      // The tracked title is always the fixed "Invitations", and only if the activity has a title
      // at all.
      viewTypeData.put(TrackedParameterType.VIEW_TITLE, "Invitations");
    }
    AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), viewTypeData);
  }

  protected TrackedParameterMap getMetricsStringValues() {
    return new TrackedParameterMap();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    getRecyclerView().addItemDecoration(decoration);

    emptyListViewHolder = new EmptyListViewHolder(view);
    adapter = new InvitationsAdapter();
    getRecyclerView().setAdapter(adapter);
    return view;
  }

  @Override
  protected int getContentId() {
    return R.layout.base_recyclerview_layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Uses initLoader so an existing loader with this id is reused; reloadList uses restartLoader
    // to force a new query.
    getLoaderManager().initLoader(R.id.cc_invitations_list_loader, null, this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
      AppointmentRequirements.handleActivityResultToast(getContext(), R.string.appointments_appointment_invitation_sent_toast);
    } else if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
      AppointmentRequirements.handleActivityResultToast(getContext(), R.string.appointment_create_pending);
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      logPageViewedMetrics();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getUserVisibleHint()) {
      logPageViewedMetrics();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    registerBroadcastReceiver();
  }

  @Override
  public void onStop() {
    // Unregistering before super.onStop pairs with registering in onStart, so listeners are only
    // active while the fragment is started.
    unregisterBroadcastReceiver();
    super.onStop();
  }

  private void registerBroadcastReceiver() {
    if (getActivity() == null) {
      return;
    }

    // The receiver is created lazily and reused; unregisterBroadcastReceiver nulls it so the next
    // onStart builds a fresh one.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          switch (intent.getAction()) {
            case "com.pelnenix.nofitication.appointment.declined":
              Appointment invitation = intent.getParcelableExtra("com.pelnenix.notifications.data.appointment");
              // Only external appointments are removed in place, which matches setInvitations
              // hiding declined external appointments; other declines stay until the next reload.
              if ("external".equalsIgnoreCase(invitation.getAppointmentType())) {
                adapter.removeInvitation(invitation);
              }
              break;
            case "com.pelnenix.appointment.create":
              // Reacts only to create requests from this screen's source, which is the one the
              // empty-view button sends.
              if ("nx://invitations".equalsIgnoreCase(intent.getStringExtra("source"))) {
                AppointmentRequirements.handleOpenCreateAppointment(InvitationsFragment.this);
              }
              break;
            case "com.pelnenix.appointment.edit":
              Appointment item = intent.getParcelableExtra("com.pelnenix.notifications.data.appointment");
              Event evt = Event.getSelectedEvent();
              if (evt != null) {
                Intent editItemIntent = EditScheduleItemIntentBuilder.newInstance(evt, item.getAppointmentType())
                        .scheduleItem(item.getOid())
                        .title(item.getName())
                        .build(getContext());
                if (editItemIntent != null) {
                  // Skipped when the builder returns no intent; the result arrives in
                  // onActivityResult with code 121.
                  startActivityForResult(editItemIntent, 121);
                }
              }
              break;
            case "com.pelnenix.userUpdated":
              reloadList();
              break;
          }
        }
      };
    }

    // All four actions handled in onReceive are listed here, because the receiver only gets
    // actions the filter names.
    IntentFilter filter = new IntentFilter("com.pelnenix.userUpdated");
    filter.addAction("com.pelnenix.appointment.create");
    filter.addAction("com.pelnenix.nofitication.appointment.declined");
    filter.addAction("com.pelnenix.appointment.edit");

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);


    // The InvitationsFragment needs to observe when MySchedule appointments have been updated so it can update the invitations view
    // list when an appointment is modified.
    if (contentObserver == null) {
      contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          super.onChange(selfChange, uri);
          reloadList();
        }
      };
    }

    Uri uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();
    // notifyForDescendants is false, so only changes reported for this exact URI trigger onChange.
    getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
  }

  private void unregisterBroadcastReceiver() {
    final BroadcastReceiver localReceiver = receiver;
    // The fields are cleared before the activity check so that, even when detached, a later
    // registerBroadcastReceiver never reuses a listener that may still be registered elsewhere.
    receiver = null;

    final ContentObserver localContentObserver = contentObserver;
    contentObserver = null;

    if (getActivity() == null) {
      return;
    }

    if (localReceiver != null) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
    }

    if (localContentObserver != null) {
      getActivity().getContentResolver().unregisterContentObserver(localContentObserver);
    }
  }

  private void reloadList() {
    // Loader calls need the fragment attached; broadcasts or observer callbacks that arrive after
    // detaching are ignored.
    if (isAdded()) {
      getLoaderManager().restartLoader(R.id.cc_invitations_list_loader, null, this);
    }
  }

  /**
   * Runs on every finished load so the empty view follows login changes, for example after a
   * "userUpdated" broadcast.
   */
  public void updateEmptyView() {
    if (AuthenticationHelper.isAuthenticated()) {
      setupAuthenticatedEmptyList();
    } else {
      setupNotAuthenticatedEmptyList();
    }
  }

  /*
   * This method is used for setting up the empty list view for the case where the
   * user is not authenticated.
   * */
  private void setupNotAuthenticatedEmptyList() {
    View view = getView();

    if (view != null) {
      // A new holder is built from the current view each time, replacing the one made in
      // onCreateView.
      emptyListViewHolder = new EmptyListViewHolder(view);

      emptyListViewHolder.setIconDrawableRes(R.drawable.ic_invitations_empty);
      emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_invitations_log_in_prompt));
      emptyListViewHolder.setActionButtonText(getResources().getString(R.string.universal_login_action));
      emptyListViewHolder.setActionButtonOnClickListener(v -> logIn());
    }
  }

  /*
   * This method is used for setting up the empty list view for the case where the
   * user is authenticated.
   * */
  private void setupAuthenticatedEmptyList() {
    View view = getView();

    if (view != null) {
      emptyListViewHolder = new EmptyListViewHolder(view);

      emptyListViewHolder.setIconDrawableRes(R.drawable.ic_invitations_empty);
      emptyListViewHolder.setTitleText(getResources().getString(R.string.schedule_invitations_empty_header));

      if (AppointmentRequirements.isAppointmentCreationAllowed(Event.getSelectedEvent())) {
        emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_invitations_empty_add_body));
        emptyListViewHolder.setActionButtonText(getResources().getString(R.string.schedule_my_schedule_add_schedule_item));
        emptyListViewHolder.setActionButtonOnClickListener(v -> AppointmentRequirements.handleAppointmentCreationRequest("nx://invitations"));
      } else {
        emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_invitations_empty_set));
        // With creation not allowed there is no action, so the button is hidden rather than left
        // with stale text.
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
      }
    }
  }

  private void logIn() {
    try {
      AuthenticationHelper.redirectActivityToLoginPage(getContext(), null);
    } catch (Exception e) {
      CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
    }
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The format string opens a parenthesis after "AND" that CONDITION_INVITEE closes, so the two
    // must be concatenated in this order; %% yields a literal % for the LIKE wildcards.
    final String ACCEPT_DECLINE_EDIT_BASE_TERM =
            String.format("(%1$s LIKE '%%accept%%' OR %1$s LIKE '%%decline%%' OR %1$s LIKE '%%edit%%') AND (", "available_actions");

    // ?1 is a numbered parameter that SQLite binds in both places to the first selection argument,
    // the user's ident.
    final String CONDITION_INVITEE = "invitee_ident" + " = ?1 OR " + "requester_ident" + " = ?1)";
    final String CONDITION_TYPE_NATIVE =
            "appointment_type" + " = " + "?2 ";
    final User user = User.getInstance();

    String userIdent = user.getIdent();
    String selection;
    String[] selectionArgs;

    if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
      // With the feature off, selectionArgs is {userIdent, "native"}, filling ?1 and ?2, so only
      // native appointments with an accept, decline or edit action are listed.
      selection = ACCEPT_DECLINE_EDIT_BASE_TERM + CONDITION_INVITEE + "AND " + CONDITION_TYPE_NATIVE;
      selectionArgs = new String[]{userIdent, "native"};
    } else {
      String CONDITION_TYPE_ANY = "appointment_type" + " IS NOT NULL ";
      selection = ACCEPT_DECLINE_EDIT_BASE_TERM + CONDITION_INVITEE + "AND " + CONDITION_TYPE_ANY;
      // With the feature on, the type test has no parameter, so only one argument is passed and
      // any non-null appointment type qualifies.
      selectionArgs = new String[]{userIdent};
    }

    String orderBy = "invitation_created_at DESC, " + "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC";
    // Prefix requester fields:
    orderBy = orderBy.replace("first_name", "requester_first_name")
            .replace("last_name", "requester_last_name")
            .replace("suffix", "requester_suffix");


    return new CursorLoader(getContext(), getListUri(), null, selection, selectionArgs, orderBy);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    updateEmptyView();

    if (adapter != null) {
      // The adapter then drops declined external appointments, so the adapter can hold fewer rows
      // than the cursor.
      adapter.setInvitations(Invitation.appointmentsFromCursor(data));
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    if (adapter != null) {
      // Null clears the adapter so no rows stay tied to a cursor the loader is releasing.
      adapter.setInvitations(null);
    }
  }
}
