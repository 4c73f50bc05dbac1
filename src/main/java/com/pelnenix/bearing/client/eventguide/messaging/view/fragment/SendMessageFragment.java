/*
 * Shows one messaging conversation as a list, with a text field for sending and an options-menu
 * action that blocks or unblocks the channel. The fragment binds to MessagingService through a
 * MessagingServiceConnection in onAttach. In onStart it restores the channel settings, builds a
 * fresh model and registers the channel; the listener's callbacks then open a direct message,
 * fetch history and start live messages, each writing into the model and refreshing the adapter.
 * The channel, the attendee id and the model are static, so every instance and the nested block
 * dialog share them. History is written to local storage on pause and read back by
 * configureMessagingService when the network is unavailable.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MessagingAdapter;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Relies on ListViewFragment hooks: specifyContentViewId supplies the layout, and setupDataSource
 * installs an adapter that updateAdapter later fills with the model.
 */
public class SendMessageFragment extends ListViewFragment {
    static final String TAG = SendMessageFragment.class.getSimpleName();

    /**
     * Static, so the value written by setupFromBundle is seen by every instance and is read
     * directly by BlockIndeterminateProgressDialogFragment; a newer instance overwrites what an
     * older one set.
     */
    static String channel;
    static String attendeeMessagingId;
    /**
     * Replaced with a new MessagingModel on every onStart; background tasks read it and check for
     * null where they expect it may be gone.
     */
    static MessagingModel model;

    /**
     * Restored from saved state and never changed in this class; while true, showInput does
     * nothing.
     */
    boolean isBlocked;

    /**
     * Flipped only after a successful request in onActivityResult; it picks the menu label and
     * whether the next menu click asks for an unblock (true, code 301) or a block (false, code
     * 300).
     */
    private boolean isBlocking;
    /**
     * Set when the connection reports it is not ready; nothing here clears it, so every later
     * handlePubnubStarted call reruns setupPubnub.
     */
    private boolean waitingForPubnub;
    /**
     * Messages sent from the button since the view was created; reported to analytics and reset to
     * zero in onDestroyView.
     */
    private int sentCount = 0;
    private MessagingServiceConnection conn;
    /**
     * Either the saved state taken in onCreate or, when there was none, the arguments read in
     * onStart; both are read by setupFromBundle under the same key.
     */
    private Bundle configBundle;
    private SendMessageListener listener;
    private EditText messageText;
    private BlockIndeterminateProgressDialogFragment blockDialogFragment;

    public SendMessageFragment() {

    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_send_message_layout;
    }

    @Override
    protected void setupDataSource(Bundle arguments) {
        // The adapter starts with no model; updateAdapter supplies one once the model task in
        // onStart finishes.
        setListAdapter(new MessagingAdapter(getActivity(), null));
    }

    @Override
    public void setupFastScroll() {

    }

    private void initMessageText() {
        View view = getView();

        if (view != null) {
            messageText = (EditText) view.findViewById(R.id.message_content);
        }
    }

    /**
     * Takes View.VISIBLE or View.GONE; a missing view or input row is skipped silently.
     */
    private void setInputVisibility(int visible) {
        View view = getView();

        if (view == null) {
            // lifecycle may have changed
            return;
        }

        LinearLayout inputView = (LinearLayout) view.findViewById(R.id.input);

        if (inputView != null) {
            inputView.setVisibility(visible);
        }
    }

    private void dismissKeyboard() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            AndroidUtility.dismissKeyboard(activity);
        }
    }

    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();
    }

    /**
     * Package-visible; ignored while the channel is blocked, so only a successful unblock in
     * onActivityResult reveals the input again.
     */
    final void showInput() {
        if (isBlocked) {
            return;
        }

        setInputVisibility(View.VISIBLE);
    }

    private void setSoftInputMode(int mode) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();

        if (window != null) {
            window.setSoftInputMode(mode);
        }
    }

    /**
     * Called from onViewCreated. If the device is offline at that moment the input row is hidden
     * and no click listener is set, so sending stays unavailable until the view is recreated.
     */
    private void initSendButton() {
        View view = getView();

        if (view == null) {
            return;
        }

        if ((getActivity() != null) && (!NetworkAvailabilityCheck.isNetworkAvailable())) {

            hideInput();
            return;
        }

        ImageButton btn = (ImageButton) view.findViewById(R.id.send_button);

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageText != null) {
                        String str = messageText.getText().toString();
                        // Empty text is ignored; text with only whitespace is still sent because
                        // it is not trimmed.
                        if (!str.isEmpty()) {
                            if (SendMessageFragment.this.getActivity() instanceof GuideActivity) {
                             ((GuideActivity) SendMessageFragment.this.getActivity()).registerPlayerAction(PlayerAction.TriggerName.SEND_MESSAGE);
                            }

                            // sendMessage returns nothing, so the count rises and the field is
                            // cleared whether or not the send succeeded.
                            sendMessage(str);
                            increaseMessageSentCount();
                            messageText.setText(null);
                        }
                    }
                }
            });
        }

    }

    private void increaseMessageSentCount() {
        this.sentCount++;

    }

    private void logEventMessageEnd() {
        AnalyticsEngine.logEventMessageSent(sentCount);
    }

    /**
     * Rechecks the network because the click listener can run long after initSendButton's check.
     * The sender is the current user's oid and the recipient is attendeeMessagingId; a false
     * return from the connection becomes a toast.
     */
    protected void sendMessage(String message) {
        if ((getActivity() != null) && (!NetworkAvailabilityCheck.isNetworkAvailable())) {
            showToast(R.string.messaging_errors_device_offline);

            return;
        }

        String eventId = Event.getSelectedEventOid();
        String fromShortName = User.getInstance().getOid();

        if (!conn.sendMessage(channel, message, fromShortName, attendeeMessagingId, eventId)) {
            showSendFailedError();
        }
    }

    private void showSendFailedError() {
        showToast(R.string.messaging_errors_send_failed);
    }

    /**
     * Reads the stored history for the shared channel off the main thread. A null result falls
     * back to a remote request, whose reply arrives in handleFetchHistory; otherwise the model is
     * loaded and the list refreshed on the main thread.
     */
    private void readLocalHistory() {
        new AsyncTask<Void, Void, MessageHistory>() {
            @Override
            protected MessageHistory doInBackground(Void... params) {
                return MessageHistory.readFromStorage(SendMessageFragment.channel);
            }

            @Override
            protected void onPostExecute(MessageHistory history) {
                if (history == null) {
                    // recover by asking for the history again
                    FilterMessage filter = new FilterMessage();

                    filter.channel = channel;
                    filter.filterType = 0;
                    conn.requestHistory(filter);
                } else {
                    if (model != null) {
                        model.setHistory(history);
                        model.loadWithMore(false);
                        updateAdapter();
                    } else {
                        CCLogger.warn(TAG, "readLocalHistory", "Model was null - did we go away?");
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs from onPause. Precondition: model must be non-null, because it is dereferenced before
     * the channel check.
     */
    private void writeLocalHistory() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                MessageHistory history = model.getHistory();

                if (channel == null) {
                    CCLogger.warn(TAG, "writeLocalHistory", "Skipping - channel was null.");
                    return null;
                }

                if (history == null) {
                    // nothing to report
                    return null;
                }

                history.writeToStorage(channel);

                return null;
            }
        }.execute();
    }

    /**
     * Of its four outcomes only the offline one does work, loading the history saved by
     * writeLocalHistory. Missing ids log an error; a user not on the attendee list or a detached
     * fragment is skipped; when online, history comes through handleRegisterSuccess instead.
     */
    final void configureMessagingService() {
        if (channel == null || attendeeMessagingId == null) {
            CCLogger.error(TAG, "configureMessagingService",
                    "Unable to configure messaging service - channel = " + channel
                            + " and/or attendeeMessagingId = " + attendeeMessagingId + " is invalid");
        } else if (!NavigationAccessController.isUserOnAttendeeList()) {
            // no messaging service available
        } else {
            if (getActivity() == null) {
                CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
                return;
            } else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                // do nothing
            } else {
                readLocalHistory();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The nested bundle uses the same key and field names that setupFromBundle reads, so a
        // recreated fragment gets them back in onCreate.
        Bundle data = new Bundle();

        data.putString("messaging_channel", SendMessageFragment.channel);
        data.putString("messaging_user", SendMessageFragment.attendeeMessagingId);
        data.putBoolean("messaging_blocking", isBlocking);
        data.putBoolean("messaging_blocked", isBlocked);

        outState.putBundle("com.pelnenix.extraData", data);
    }

    /**
     * Reads the attendee display name off the main thread, then posts the title to the UI thread;
     * a model without an attendee gives an empty title. onStart calls this directly and again
     * after the model task, so the title can be set twice.
     */
    protected void setTitle() {
        // pull the display name from the model
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (model == null) {
                    // user is probably leaving
                    return null;
                }

                final String displayName = model.getAttendee() == null ? "" : model.getAttendee().getDisplayName();

                final Activity activity = getActivity();

                if (activity == null) {
                    return null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the fragment can detach
                        // between the post and its run.
                        if (getActivity() != null) {
                            getActivity().setTitle(displayName);
                        }
                    }
                });

                return null;
            }
        }.execute();
    }

    /**
     * Creates a new connection on each attach and binds with BIND_AUTO_CREATE, which starts the
     * service if needed. A failed bind is only logged, so later calls on conn go ahead regardless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        conn = new MessagingServiceConnection();

        if (!activity.bindService(new Intent(activity, MessagingService.class), conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    /**
     * Mirrors onAttach: unregisters the channel, then unbinds the same connection object.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        conn.unregisterClient(channel);
        getActivity().unbindService(conn);
    }

    /**
     * Order matters: the channel must be restored before setupPubnub registers it at the end.
     * Arguments are read only when onCreate found no saved state. The model is recreated on each
     * start and gets the selected event off the main thread before the adapter and title are
     * refreshed.
     */
    @Override
    public void onStart() {
        if (configBundle == null) {
            configBundle = getArguments();
            setupFromBundle(true);
        }

        // recreate the model
        model = new MessagingModel();
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                if (model != null) {
                    model.setSelectedEventOid(Event.getSelectedEventOid());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                updateAdapter();
                setTitle();
            }
        }.execute(getActivity());

        AccessHandler accessHandler = getAccessHandler();
        if (accessHandler != null) {
            accessHandler.redirectToLoginPage(false, null, null, null);
        }

        // resize the window so the input stays above the keyboard
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A blocked or mid-block conversation starts with the input hidden;
        // showMessagingUnavailable below shows the matching notice.
        if (isBlocking || isBlocked) {
            hideInput();
        }

        showMessagingUnavailable();

        super.onStart();

        setTitle();
        setupPubnub();
        logMetricPageView();
    }

    /**
     * Attaches the listener, then registers the channel at once if connected, or defers
     * registration through setDoAfterConnect. A successful registration reaches
     * handleRegisterSuccess, which continues the setup.
     */
    protected void setupPubnub() {
        conn.setListener(listener);

        Runnable configureTask = new Runnable() {
            @Override
            public void run() {
                conn.registerClient(channel);
            }
        };

        if (!conn.isConnected()) {
            conn.setDoAfterConnect(configureTask);
        } else {
            configureTask.run();
        }
    }

    public void logMetricPageView () {
        // The view title is stored in the shared metrics map before the page view is logged with
        // the fragment's arguments.
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), getMetricsStringValues());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMessageText();
        initSendButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom navigation is hidden while this conversation is in the foreground and shown
        // again in onPause.
        if (this.getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            BaseDrawerOrBottomNavActivity activity = (BaseDrawerOrBottomNavActivity)this.getActivity();
            activity.showBottomNavigationView(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        writeLocalHistory();

        if (this.getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            BaseDrawerOrBottomNavActivity activity = (BaseDrawerOrBottomNavActivity)this.getActivity();
            activity.showBottomNavigationView(true);
        }
    }

    /**
     * Closes the direct message and unregisters the channel, then sets the window back to pan
     * mode, undoing the resize from onStart. onDetach unregisters the same channel again.
     */
    @Override
    public void onStop() {
        super.onStop();

        conn.closeDirectMessage();
        conn.unregisterClient(channel);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Because the instance is retained, the count is reset so that a recreated view starts from
     * zero.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        logEventMessageEnd();
        sentCount = 0;
    }

    /**
     * Adds one item whose label follows isBlocking; invalidating the menu after a toggle rebuilds
     * it with the new label. The request is started by the action view's click listener, not by
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int messageResId = isBlocking ? R.string.messaging_unblock : R.string.messaging_block;
        MenuItem blockItem = menu.add(messageResId);
        TextView actionView = buildBlockMenuActionView();

        if (actionView != null) {
            blockItem.setActionView(actionView);
            blockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            TextView tv = (TextView) blockItem.getActionView();

            messageResId = isBlocking ? R.string.messaging_unblock : R.string.messaging_block;
            tv.setText(messageResId);
        }
    }

    /**
     * Returns null when detached, and the item then keeps only its title. The text colour is
     * resolved by casting getResources to ResourceProxy, so the resources must be of that type.
     */
    protected TextView buildBlockMenuActionView() {
        if (getActivity() == null || !isAdded()) {
            return null;
        }

        int textColorId = ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);

        return ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColorId, android.R.color.holo_blue_light, android.R.color.transparent,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blockChannel(isBlocking);
                    }
                });
    }

    /**
     * Retained across configuration changes, so conn, sentCount and the listener survive. Saved
     * state, when present, becomes configBundle so that onStart skips the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (savedInstanceState != null) {
            configBundle = savedInstanceState;
            setupFromBundle(false);
        }

        setHasOptionsMenu(true);

        listener = new SendMessageListener();
    }

    /**
     * Does nothing without the nested extra-data bundle; inside it, absent keys give null strings
     * and false flags, and the strings overwrite the shared static fields.
     */
    private void setupFromBundle(boolean fromOnStart) {
        if ((configBundle == null) || !configBundle.containsKey("com.pelnenix.extraData")) {
            return;
        }

        Bundle restoreData = configBundle.getBundle("com.pelnenix.extraData");
        SendMessageFragment.channel = restoreData.getString("messaging_channel");
        SendMessageFragment.attendeeMessagingId = restoreData.getString("messaging_user");
        isBlocking = restoreData.getBoolean("messaging_blocking");
        isBlocked = restoreData.getBoolean("messaging_blocked");
    }

    final void showMessagingUnavailable() {
        View view = getView();

        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");

            return;
        }

        // The notice is shown in either block state, matching the checks that hide the input.
        boolean visible = isBlocked || isBlocking;

        view.findViewById(R.id.messaging_unavailable_view).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the current static model to the adapter and jumps to the newest row; does nothing if
     * no adapter is installed.
     */
    final void updateAdapter() {
        MessagingAdapter adapter = (MessagingAdapter) getListAdapter();

        if (adapter != null) {
            adapter.setModel(model);
            scrollToBottom();
        }
    }

    private void scrollToBottom() {
        // With 12 rows, for example, the selection becomes index 11, the last row.
        if (getView() != null && getListAdapter().getCount() > 0) {
            getListView().setSelection(getListAdapter().getCount() - 1);
        }
    }

    /**
     * Reuses one dialog fragment; a click while it is already added is ignored. The dialog runs
     * the request itself from its onStart.
     */
    void blockChannel(boolean unblocking) {
        FragmentActivity activity = getActivity();

        if (blockDialogFragment == null) {
            blockDialogFragment = new BlockIndeterminateProgressDialogFragment();
        }

        if (!blockDialogFragment.isAdded()) {
            // 300 requests a block, 301 an unblock
            blockDialogFragment.setTargetFragment(this, unblocking ? 301 : 300);
            blockDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    /**
     * Trace: with isBlocking true, a click gives code 301, the dialog calls setChannelBlocked with
     * false, and on 100 this shows the input, resumes live messages and sets isBlocking to false.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case 300:
            case 301: {
                // 100 means the block request succeeded
                if (resultCode == 100) {
                    if (isBlocking) {
                        showInput();
                        conn.startReceivingMessages(channel);
                    } else {
                        hideInput();
                        conn.stopReceivingMessages(channel);
                    }

                    isBlocking = !isBlocking;
                    showMessagingUnavailable();
                } else {
                    // On failure, isBlocking and the menu are left unchanged.
                    showToast(R.string.messaging_errors_request_failed);
                    break;
                }

                if (getActivity() != null) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }

                break;
            }

            default:
                break;
        }
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Static, so the fragment manager can recreate it without an outer instance; it reaches the
     * fragment only through the target set in blockChannel and reads the channel from the shared
     * static field.
     */
    public static class BlockIndeterminateProgressDialogFragment extends ThemedProgressDialogFragment {
        @Override
        public void onStart() {
            super.onStart();

            processRequest();
        }

        private void processRequest() {
            new AsyncTask<Integer, Void, Integer>() {
                @Override
                protected Integer doInBackground(Integer... params) {
                    int requestCode = params[0];

                    // 300 == requestCode gives true for a block and false for an unblock.
                    boolean success = MessagingService.setChannelBlocked(SendMessageFragment.channel, 300 == requestCode);

                    if (!success) {
                        CCLogger.error(TAG, "processRequest", "Unable to toggle block.");
                    } else if (300 == requestCode) {
                        AnalyticsEngine.logEvent(TrackedActionType.EVENT_MESSAGE_BLOCKED);
                        MessagingService.refreshBlockedAttendees();
                    }

                    // Matches what onActivityResult expects: 100 for success, 0 otherwise.
                    return success ? 100 : 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // If the dialog has been removed, the result is dropped and the target never
                    // hears the outcome.
                    if (!isAdded()) {
                        return;
                    }

                    setDismissable(true);
                    // Dismissing while allowing state loss avoids failing when the activity has
                    // already saved its state.
                    dismissAllowingStateLoss();

                    getTargetFragment().onActivityResult(getTargetRequestCode(), result.intValue(), null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTargetRequestCode());
        }
    }

    /**
     * Handles connection callbacks that chain registration, direct message, history and live
     * messages; each path that updates the model refreshes the adapter afterwards.
     */
    class SendMessageListener implements MessagingServiceConnection.MessagingListener {

        private SendMessageListener() {

        }

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {
            // Payloads other than a chat Message are ignored.
            if (!(msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message)) {
                return;
            }

            final com.pelnenix.bearing.client.eventguide.messaging.model.Message chatMsg = (com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj;

            new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void>() {
                @Override
                protected Void doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... values) {
                    // The message is added to the model, then the history is rebuilt from the
                    // model and stored back, all off the main thread; the adapter refresh waits
                    // for onPostExecute.
                    model.setSelectedEventOid(Event.getSelectedEventOid());
                    model.addMessage(chatMsg);
                    model.setHistory(MessageHistory.parseHistoryFromPubnub(model));

                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    updateAdapter();
                }
            }.execute(chatMsg);
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            // record that we are not ready - connection may not know that we are interested
            waitingForPubnub = true;
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
            // Registers only if an earlier not-ready callback was seen.
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {
            // Set up a channel to get a direct message
            conn.directMessageOpen(channel);

            // get history
            FilterMessage filter = new FilterMessage();

            // Same filter as the recovery request in readLocalHistory.
            filter.channel = channel;
            filter.filterType = 0;
            conn.requestHistory(filter);
        }

        @Override
        public void handleFetchHistory(boolean success, final MessagingServiceConnection conn, Message msg) {
            // A successful reply whose payload is not a HistoryMessage changes nothing in the
            // model.
            if (success) {
                if (msg.obj instanceof HistoryMessage) {
                    MessageHistory history = ((HistoryMessage) msg.obj).history;

                    new AsyncTask<MessageHistory, Void, Void>() {
                        @Override
                        protected Void doInBackground(MessageHistory... params) {
                            MessageHistory remoteHistory = params[0];

                            if (model == null) {
                                // the model is gone? probably exiting
                                return null;
                            }

                            // possible to get an empty response
                            if (remoteHistory.getNumMessages() == 0) {
                                // An empty reply is stored as it is rather than parsed.
                                model.setHistory(remoteHistory);
                            } else {
                                model.setHistory(MessageHistory.parseHistoryFromMessagingServer(model, remoteHistory));
                            }

                            // Runs in the background task for both the empty and the parsed case.
                            model.loadWithMore(false);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            updateAdapter();
                        }

                    }.execute(history);
                }
            } else {
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);

                String errorMessage = null;

                if (msg.obj instanceof String) {
                    errorMessage = (String) msg.obj;
                }

                // A failure without a string payload leaves the history untouched; with one, the
                // history becomes an empty history carrying that text.
                if (errorMessage != null) {
                    model.setHistory(MessageHistory.emptyHistory(errorMessage));
                    model.loadWithMore(false);

                }
            }


            // Runs on success and failure alike, so live messages arrive even after a failed
            // fetch.
            conn.startReceivingMessages(channel);
        }
    }
}
