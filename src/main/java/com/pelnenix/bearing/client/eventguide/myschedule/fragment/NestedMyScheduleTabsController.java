/*
 * Shows two tabs, one for the schedule and one for invitations, and keeps a notifications badge
 * current while the fragment is started. Between onStart and onStop it watches the active event's
 * invitations list URI and schedule-item-invitees entity URI through a CCContentObserver. Any
 * change to either URI recounts the badge. The observer field is set before registerSelf runs, and
 * it is what getContentObserver hands back to that wrapper.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

public class NestedMyScheduleTabsController extends ThemeUpdateableTabbedFragment implements CCContentObserver.ContentObserverWrapper {

	private static final String TAG = "NestedMyScheduleTabsController";

	private ContentObserver observer;
	private CCContentObserver contentObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tabbed_fragment, container, false);

		// Retrieve the appropriate tab names
		String allSessionsTabTitle = getString(R.string.schedule_all_sessions_tab_title);
		String appointmentsTabTitle = getString(R.string.profile_nav_appointments);

		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; each tab is a child fragment placed in the
		// tabcontent container.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		// The saved state is passed on to the schedule tabs.
		tabHost.addTab(tabHost.newTabSpec(allSessionsTabTitle).setIndicator(allSessionsTabTitle), MyScheduleTabsController.class, savedInstanceState);
		// The invitations tab gets no arguments, unlike the schedule tab, which receives the saved
		// state.
		tabHost.addTab(tabHost.newTabSpec(appointmentsTabTitle).setIndicator(appointmentsTabTitle), InvitationsFragment.class,  null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Keep a reference to the notification count view
		notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);

		// Apply the theme colors
		updateTheme();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshing first picks up changes made while stopped, when no observer was registered.
		updateNotificationsBadgeCount();
		registerContentObserver();
	}

	@Override
	public void onStop() {
		super.onStop();

		unregisterContentObserver();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The tab host exists only after onCreateView has run, hence the null check.
		if (tabHost != null) {
			tabHost.setOnClickListener(null);
		}
	}

	/**
	 * @return the invitations badge count as a string
	 */
	@Override
	protected String getNotificationsCount() {
		// Invitation.getBadgeCount supplies the count and BadgeCounter turns it into the badge
		// text.
		return BadgeCounter.getCountString(Invitation.getBadgeCount());
	}

	private void registerContentObserver() {
		Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
		// With no active event nothing is registered and observer stays null, so
		// unregisterContentObserver has only fields to clear.
		if (activeEvent == null) {
			CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
			return;
		}

		// The Handler binds to the calling thread, here the one running onStart, so onChange runs
		// there and can update the badge view.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				updateNotificationsBadgeCount();
			}
		};

		// unregisterContentObserver nulls this wrapper, so each start normally creates a fresh
		// one.
		if (contentObserver == null) {
			contentObserver = new CCContentObserver(this);
		}

		Uri invitationUri = EventContentProvider.buildListUri(activeEvent, "invitations").build();
		contentObserver.registerSelf(invitationUri, false);

		// Invitee changes can alter the badge without touching the invitations list, so both URIs
		// are watched.
		Uri scheduleitemInviteeUri = EventContentProvider.buildEntityUri(activeEvent, "schedule-item-invitees").build();
		contentObserver.registerSelf(scheduleitemInviteeUri, false);
	}

	private void unregisterContentObserver() {
		if (contentObserver != null) {
			contentObserver.unregisterSelf();
			contentObserver = null;
		}

		observer = null;
	}

	@Override
	public ContentObserver getContentObserver() {
		return observer;
	}

	@Override
	public Context getContext() {
		return getActivity();
	}
}
