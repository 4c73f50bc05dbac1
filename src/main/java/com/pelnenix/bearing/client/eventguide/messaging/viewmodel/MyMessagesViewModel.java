/*
 * Drives a messages inbox list for a fragment, reporting loading, visibility and navigation back
 * through a callback. It binds to the messaging service on attach. When the user is authenticated
 * and online, it registers on all channels and fetches each channel's last message history once
 * the connection is ready. Each accepted history result is recorded per channel and added to the
 * data model on a background task, and the adapter is then refreshed. Loading ends once the
 * processed result count reaches the channel total carried in the results. onAttach must run
 * before setupPubnub or onDetach, because it creates the connection they use.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MyMessagesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the business logic, data, UI manipulation and callbacks(most are decoupled with a callback) for a
 * given fragment.
 *
 */
public class MyMessagesViewModel
{
	private static final String TAG = MyMessagesViewModel.class.getSimpleName();

	/**
	 * Built with this view model in the constructor and refilled from model.getInboxItems() after
	 * each history is added.
	 */
	MyMessagesRecyclerAdapter adapter;
	private MessagingServiceConnection conn;
	/**
	 * Counts finished addHistory tasks, not histories: with totalChannels 3, the third completed
	 * task makes it 3 and loading stops. clearModel resets it to 0.
	 */
	int retrievedCount;

	/**
	 * Maps a history's channel name to the MessagingChannel delivered with it; filled in
	 * handleFetchHistory and emptied by clearModel.
	 */
	@SuppressWarnings("CanBeFinal")
	Map<String, MessagingChannel> channels = new HashMap<String, MessagingChannel>();
	@SuppressWarnings("CanBeFinal")
	final MyMessagesDataModel model;

	MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback;
	private EmptyListViewHolder emptyListViewHolder;
	private InboxListener inboxListener;

	public MyMessagesViewModel( MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback )
	{
		this.adapter = new MyMessagesRecyclerAdapter(this);
		this.model = new MyMessagesDataModel();
		this.myMessagesCallback = myMessagesCallback;
	}

	public MyMessagesRecyclerAdapter getAdapter()
	{
		return adapter;
	}

	public void onAttach( Context context )
	{
		// A new connection is created on every attach, and it is kept even when binding fails, so
		// later calls still find a non-null connection that never connects.
		conn = new MessagingServiceConnection();
		if (!context.bindService(
			new Intent(context, MessagingService.class),
			conn,
			Context.BIND_AUTO_CREATE
		)) {
			CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
		}
	}

	public void onDetach( FragmentActivity context )
	{
		// Channel registrations are dropped while the service is still bound, before unbinding.
		conn.unregisterClientAllChannels();
		context.unbindService(conn);
	}

	public EmptyListViewHolder getEmptyListViewHolder()
	{
		return emptyListViewHolder;
	}

	public void setEmptyListViewHolder( View emptyView )
	{
		emptyListViewHolder = new EmptyListViewHolder(emptyView);
	}

	/**
	 * Requires setEmptyListViewHolder to have run first, since the holder is used without a null
	 * check.
	 */
	public void updateEmptyView()
	{
		emptyListViewHolder.setIconDrawableRes(R.drawable.icon_messages);
		if (AuthenticationHelper.isAuthenticated()) {
			setupAuthenticatedEmptyList();
		}
		else {
			setupNotAuthenticatedEmptyList();
		}
	}

	private void setupAuthenticatedEmptyList()
	{
		Context context = ApplicationDelegate.getContext();
		emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_messages_empty_set_title));
		emptyListViewHolder.title.setVisibility(View.VISIBLE);
		emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_empty_set_body));
		emptyListViewHolder.actionButton.setVisibility(View.GONE);
	}

	private void setupNotAuthenticatedEmptyList()
	{
		Context context = ApplicationDelegate.getContext();
		emptyListViewHolder.title.setVisibility(View.GONE);
		emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_log_in_prompt));
		emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.universal_login_action));
		emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
		// Tapping the button only forwards to the callback's login().
		emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
	}

	private View.OnClickListener getLoginClickListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick( View view )
			{
				myMessagesCallback.login();
			}
		};
	}

	public void setupPubnub()
	{
		// Clearing first lets repeated calls, such as the one from handlePubnubStarted, start from
		// an empty list with the count at 0.
		clearModel();
		// Signed-out or offline users get the empty view at once, and no connection work is
		// started.
		if (!AuthenticationHelper.isAuthenticated() || !NetworkAvailabilityCheck.isNetworkAvailable()) {
			myMessagesCallback.setLoading(false);
			updateEmptyView();
			return;
		}

		// The listener is set before registering and fetching so that it receives the fetch
		// results.
		Runnable request = new Runnable() {
			@Override
			public void run()
			{
				//we are ready to get data.
				conn.setListener(getInboxListener());
				conn.registerClientAllChannels();
				conn.fetchLastMessageHistories();
			}
		};

		// If the service is not connected yet, the request is stored on the connection to run
		// after it connects.
		if (!conn.isConnected()) {
			conn.setDoAfterConnect(request);
		}
		else {
			request.run();
		}
	}

	private InboxListener getInboxListener()
	{
		// Created once and reused, so each setupPubnub call installs the same listener and keeps
		// its waitingForPubnub flag.
		if (inboxListener == null) {
			inboxListener = new InboxListener();
		}

		return inboxListener;
	}

	private void clearModel()
	{
		channels.clear();
		model.clearData();
		retrievedCount = 0;
		// The adapter is notified right away so the cleared list shows before any history arrives.
		adapter.notifyDataSetChanged();
	}

	/**
	 * the passed in hist is the latest hist for a channel.
	 */
	private void addHistory( int totalChannels, MessageHistory... latestHistories )
	{
		// Results arriving while the fragment is hidden are dropped and are not counted toward
		// totalChannels.
		if (!myMessagesCallback.isFragmentVisible()) {
			return;
		}

		AsyncTask<MessageHistory, Void, Void> task = new AsyncTask<MessageHistory, Void, Void>()
		{

			@Override
			protected void onPostExecute( Void aVoid )
			{
				// onPostExecute runs on the main thread, so the adapter is only touched there.
				adapter.swapData(model.getInboxItems());
				if (retrievedCount == totalChannels) {
					updateEmptyView();
					myMessagesCallback.setLoading(false);
				}
			}

			@Override
			protected Void doInBackground( MessageHistory... histories )
			{
				for (MessageHistory latestHistory : histories) {
					model.addMyMessagesDataElement(latestHistory);
				}
				retrievedCount++;

				return null;
			}
		};

		// execute() queues these tasks one after another on AsyncTask's default serial executor.
		task.execute(latestHistories);
	}

	class InboxListener implements MessagingServiceConnection.MessagingListener
	{
		/**
		 * Set when the service reports it is not ready; a later start event re-runs setupPubnub
		 * only if this is set.
		 */
		private boolean waitingForPubnub;

		private InboxListener()
		{
		}

		@Override
		public void handleRegisterSuccess( MessagingServiceConnection connection, Message msg )
		{
			//Ignore in MyMessages case; we handle this in the FetchHistory handler
		}

		@Override
		public void handleReceiveMessage( MessagingServiceConnection connection, Message msg )
		{
			//Ignore; we don't receive messages here.
		}

		@Override
		public void handlePubnubNotReady( MessagingServiceConnection connection )
		{
			waitingForPubnub = true;
			// Users on the attendee list keep the loading state until the service starts; everyone
			// else sees the empty view now.
			if (!NavigationAccessController.isUserOnAttendeeList()) {
				myMessagesCallback.setLoading(false);
				updateEmptyView();
			}
		}

		@Override
		public void handlePubnubStarted( MessagingServiceConnection connection )
		{
			if (waitingForPubnub) {
				setupPubnub();
			}
		}


		@Override
		public void handleFetchHistory( boolean success, MessagingServiceConnection connection, Message msg )
		{
			if (!myMessagesCallback.isFragmentVisible()) {
				return;
			}

			if (success) {
				if (msg.obj instanceof HistoryMessage) {
					if (2 != ((HistoryMessage) msg.obj).filterType) {
						//Not our call. Only this filter type is handled here.
						return;
					}
					HistoryMessage result = (HistoryMessage) msg.obj;
					MessageHistory history = result.history;

					// The channel is stored before the history is queued, so the map already holds
					// it when the adapter refreshes.
					channels.put(history.getChannel(), result.messageChannel);
					// The result's totalChannels travels with the history so completion can be
					// detected in onPostExecute.
					addHistory(result.totalChannels, history);
				}
				else {
					//no history message; show the empty view.
					myMessagesCallback.setLoading(false);
					// A success without a HistoryMessage ends loading and shows the empty view.
					updateEmptyView();
				}
			}
			else {
				//there was some error.
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground( Void... voids )
					{
						// The failure is only logged; loading is not turned off here.
						CCLogger.error(TAG, "handleFetchHistory", "Unable to fetch message history: " + msg.obj);
						return null;
					}
				}.

					execute();
			}
		}
	}

	public void logMyMessagesMetrics( String viewTitle, Bundle bundle )
	{
		// The view title is the only tracked parameter; the page is logged as a list view.
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.VIEW_TITLE, viewTitle);
		AnalyticsEngine.pageViewed(
			TrackedActionType.EVENT_PAGE_VIEWED,
			TrackedParameterType.VIEW_TYPE_LIST,
			null,
			bundle,
			params
		);
	}

	/**
	 * Open view to create a compose a new message.
	 */
	public void openSendMessageFragment( final String name, final String channel )
	{
		// The channel and user name reach the compose screen only through this bundle.
		final Bundle bundle = new Bundle();
		bundle.putString("messaging_channel", channel);
		bundle.putString("messaging_user", name);

		myMessagesCallback.getActivity().getContentResolver();

		// The background step does nothing, so the compose screen is shown from onPostExecute on
		// the main thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground( Void... params )
			{
				return null;
			}

			@Override
			protected void onPostExecute( Void aVoid )
			{
				myMessagesCallback.showSendMessageFragment(bundle);
			}
		};

		// The thread pool is used so this does not wait behind history tasks queued with
		// execute().
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


}
