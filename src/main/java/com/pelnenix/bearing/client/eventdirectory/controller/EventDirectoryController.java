/*
 * Runs the event directory screen. When startup work is pending, it shows a non-cancelable
 * progress dialog, enqueues StartupService and follows that service's local broadcasts until the
 * finished broadcast arrives. It then shows the directory fragment, sets the title, starts a user
 * refresh that repeats every minute and may open an event named in the launch URI. Search state
 * lives in a lazily created SearchParcel that survives recreation through the saved-instance
 * bundle. The action-bar SearchView writes typed and submitted text into it, and
 * checkShowingSearchScreen reads it to choose between the phone landing screen, the tablet hint
 * screen or neither. The nested ProgressDialogFragment keeps its message and percentage, so
 * updates that arrive before its dialog exists still apply once the dialog is built.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.background.ApplicationStateMonitor;

import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the periodic user-refresh task posted on
 * userUpdateHandler; the same instance is also the token passed to removeCallbacks.
 */
public class EventDirectoryController extends BaseDrawerOrBottomNavActivity implements ManagedPermissionActivity, Runnable
{
    private static final String TAG = EventDirectoryController.class.getSimpleName();
    
    /**
     * Created in onCreate; receives the permission results forwarded by
     * onRequestPermissionsResult.
     */
    @Nullable
    private PermissionManager permissionManager;

    /**
     * Set each time registerLocalBroadcastListener runs; onStop unregisters whichever receiver was
     * stored last.
     */
    BroadcastReceiver receiver;

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the activity; it schedules run() for the user refresh.
     */
    private Handler userUpdateHandler = new Handler();

    /**
     * Restored from the saved bundle in onCreate, otherwise built on first use by getSearchParcel;
     * read it through that getter so it is never null.
     */
    @Nullable
    private SearchParcel searchParcel;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, which is why
     * expandSearchView checks it.
     */
    MenuItem searchMenuItem;
    private TextView searchHintBody;

    /**
     * Views of the phone-only search landing screen; checkShowingSearchScreen and the landing
     * button's animation toggle their visibility.
     */
    LinearLayout searchLandingBtn;
    ImageView searchLandingBg;
    TextView searchLandingHeader;
    TextView searchLandingBody;
    RelativeLayout searchLandingScreen;
    private LinearLayout searchHintScreen;

    /**
     * Hides the soft keyboard whenever the navigation drawer closes, so a keyboard left open by
     * search does not stay over the content.
     */
    @Override
    protected void onDrawerClose()
    {
        AndroidUtility.dismissKeyboard(this);
    }

    @Override
    protected void onDrawerOpen()
    {
    }

    /**
     * Marks search as expanded before calling checkShowingSearchScreen, so that method takes the
     * expanded branch, then focuses the search field and toggles the soft keyboard open.
     */
    @Override
    public void onExpandSearchView(MenuItem menuItem)
    {
        super.onExpandSearchView(menuItem);
        getSearchParcel().setSearchExpanded(true);
        checkShowingSearchScreen();
        menuItem.getActionView().requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears both the typed and the submitted query and resets the directory list to its
     * unfiltered state; checkShowingSearchScreen then sees search collapsed and runs the
     * background login check.
     */
    @Override
    public void onCollapseSearchView(MenuItem menuItem)
    {
        super.onCollapseSearchView(menuItem);
        getSearchParcel().setSearchExpanded(false);
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        Fragment f = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (f instanceof EventDirectoryFragment)
        {
            ((EventDirectoryFragment) f).resetList();
        }
        checkShowingSearchScreen();
    }

    /**
     * Null-guarded because the hint views are looked up in onCreate and may be absent from the
     * inflated layout.
     */
    public void showSearchHintScreen()
    {
        if(searchHintScreen != null)
        {
            searchHintScreen.setVisibility(View.VISIBLE);
            searchHintBody.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchHintScreen()
    {
        if(searchHintScreen != null)
        {
            searchHintScreen.setVisibility(View.GONE);
            searchHintBody.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which search overlay to show from the parcel. If search is expanded with an empty
     * submitted query, a phone shows the landing screen: header and button stay hidden and the
     * body fades in, plus the background unless this is a custom app, while a tablet shows the
     * hint screen instead. If search is expanded with a submitted query such as "jazz", both
     * overlays are hidden. If search is not expanded, a login check runs off the main thread.
     */
    public void checkShowingSearchScreen()
    {
        if(getSearchParcel().isSearchExpanded())
        {
            if(TextUtils.isEmpty(getSearchParcel().getSubmittedSearch()))
            {
                ElevationUtility.setToolbarElevation(this, true);
                if (!isTablet())
                {
                    searchLandingScreen.setVisibility(View.VISIBLE);
                    searchLandingHeader.setVisibility(View.INVISIBLE);
                    searchLandingBtn.setVisibility(View.INVISIBLE);
                    searchLandingBody.setVisibility(View.INVISIBLE);
                    searchLandingBg.setVisibility(View.INVISIBLE);
                    Animation fadeSearchHeaderIn = AnimationUtils.loadAnimation(getContext(),R.anim.fade_in_300);
                    searchLandingBody.startAnimation(fadeSearchHeaderIn);
                    searchLandingBody.setVisibility(View.VISIBLE);

                    if(!ApplicationDelegate.isCustomApp())
                    {
                        // Shifts the background down 300 pixels before it fades in with the same
                        // animation object as the body.
                        searchLandingBg.setTranslationY(300f);
                        searchLandingBg.startAnimation(fadeSearchHeaderIn);
                        searchLandingBg.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    showSearchHintScreen();
                }
            }
            else
            {
                searchLandingScreen.setVisibility(View.GONE);
                hideSearchHintScreen();
            }
        }
        else
        {
            // Runs on THREAD_POOL_EXECUTOR so the login check can run alongside other AsyncTasks
            // rather than waiting on the default serial executor.
            new NamedAsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doNamedInBackground()
                {
                    AuthenticationHelper.checkLoginAndRedirectIfNecessary(EventDirectoryController.this);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restoring the parcel before anything calls getSearchParcel keeps the search state
            // across recreation; if nothing was saved, the getter creates a fresh parcel.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        permissionManager = new PermissionManager(this);

        // Screenshot mode is taken from the launch intent on every creation and defaults to false;
        // onAppStartupTaskFinished later reads it to turn off push notifications.
        PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode", false));
        searchHintScreen = findViewById(R.id.event_directory_search_background);
        searchHintBody = findViewById(R.id.event_directory_search_hint_body);

        // Setup views and click listeners for search
        searchLandingScreen = findViewById(R.id.directory_search_landing);
        searchLandingBtn = findViewById(R.id.directory_search_landing_btn);
        searchLandingBg = findViewById(R.id.directory_search_landing_bg);
        searchLandingHeader = findViewById(R.id.directory_search_landing_header);
        searchLandingBody = findViewById(R.id.directory_search_landing_body);

        // Custom apps never show the landing background; checkShowingSearchScreen also skips it
        // for them.
        if(ApplicationDelegate.isCustomApp())
        {
            searchLandingBg.setVisibility(View.INVISIBLE);
        }
        setupSearchLanding();
        // Check if this event directory is not a task root, has category LAUNCHER, and action MAIN
        // If it meets this criteria, finish.
        if (!this.isTaskRoot() &&
                getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_MAIN))
        {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Deep link handoff: the URL is turned into an activity intent, the optional extra
            // bundle is copied onto it, and it is started on top while this activity finishes
            // creating underneath. Any failure is logged and creation continues.
            String nxUrl = extras.getString("nx_url_to_open_next");
            if (!TextUtils.isEmpty(nxUrl))
            {
                Bundle extraData = extras.getBundle("com.pelnenix.extraData");
                try
                {
                    IntentBuilder builder = new IntentBuilder();
                    Intent nxIntent = builder.buildBaseActivityIntentFromNxUrl(this, nxUrl);
                    if (nxIntent != null)
                    {
                        if (extraData != null)
                        {
                            nxIntent.putExtras(extraData);
                        }
                        startActivity(nxIntent);
                    }
                }
                catch (Exception e)
                {
                    CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. Error message = %s", nxUrl, e.getLocalizedMessage()), e);
                }
            }
        }

        // start up AnalyticsEngine
        startService(new Intent(this, AnalyticsEngine.class));

        // start up BeaconMonitoringService - not interested in the result
        BeaconMonitoringService.startService(this, "event-directory-opened");

        // show the directory right away unless startup work is still pending
        if(!StartupService.startupTaskNeeded())
        {
            // When startup work is pending, the fragment is shown later by
            // onAppStartupTaskFinished; otherwise it is shown here, and the later call from
            // onStart finds it by tag and adds nothing.
            showEventDirectoryFragment();
        }
    }

    /**
     * Starts with the landing screen visible and the hint screen gone. The landing button expands
     * the search action view, after a slide-out animation on phones and immediately on tablets.
     */
    private void setupSearchLanding()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        searchLandingScreen.setVisibility(View.VISIBLE);
        ElevationUtility.setToolbarElevation(this, true);
        searchHintScreen.setVisibility(View.GONE);
        searchHintBody.setText(R.string.directory_search_landing_body);
        searchLandingBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isTablet())
                {
                    final Animation searchLandingBtnOut = AnimationUtils.loadAnimation(getContext(), R.anim.search_box_out);
                    searchLandingBtnOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            searchLandingHeader.setVisibility(View.INVISIBLE);
                            searchLandingBody.setVisibility(View.INVISIBLE);
                            searchLandingBg.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Expanding only when the animation ends lets the button finish
                            // leaving before the search field takes over the toolbar.
                            searchMenuItem.expandActionView();
                            searchLandingBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    searchLandingBtn.startAnimation(searchLandingBtnOut);
                }
                else
                {
                    searchMenuItem.expandActionView();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rebuilds the SearchView from the parcel so an expanded search and its typed text survive
        // recreation, for example a rotation.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.directory_menu, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        sv.setQueryHint(getString(R.string.directory_search_landing_hint));

        String searchQuery = getSearchParcel().getOngoingSearch().toString();
        boolean isSearchExpanded = getSearchParcel().isSearchExpanded();

        if(isSearchExpanded && TextUtils.isEmpty(getSearchParcel().getSubmittedSearch()))
        {
            showSearchHintScreen();
        }
        else
        {
            hideSearchHintScreen();
        }

        if (isSearchExpanded)
        {
            searchMenuItem.expandActionView();
            // Passing false restores the text without submitting it again.
            sv.setQuery(searchQuery, false);
            // After restoring, the keyboard is dismissed and focus is cleared so recreation does
            // not pop the keyboard over the restored query.
            AndroidUtility.dismissKeyboard(EventDirectoryController.this);
            sv.clearFocus();
        }
        else
        {
            searchMenuItem.collapseActionView();
        }

        // On submit, the query is stored as the submitted search, the fragment runs it, both
        // overlays are hidden and the toolbar elevation is dropped. On each keystroke, only the
        // ongoing text is stored. Returning true marks both events as handled.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                AndroidUtility.dismissKeyboard(EventDirectoryController.this);
                getSearchParcel().setSubmittedSearch(query);
                submitSearch();
                hideSearchHintScreen();
                searchLandingScreen.setVisibility(View.GONE);
                ElevationUtility.setToolbarElevation(EventDirectoryController.this, false);
                sv.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });
        // Run after the menu is set up so the overlays match the restored expanded state and
        // query.
        checkShowingSearchScreen();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // May store null if the getter was never called; onCreate then restores null and
        // getSearchParcel creates a new parcel.
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @NonNull
    @Override
    public PermissionManager getPermissionManager()
    {
        return permissionManager;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The pending notification count is reset each time the directory becomes visible.
        PendingNotificationsCount.getInstance().clear();

        if(StartupService.startupTaskNeeded())
        {
            // The dialog is shown and the receiver registered before the work is enqueued, so no
            // broadcast from StartupService is missed.
            showProgressDialog();
            registerLocalBroadcastListener();

            // Kick off the StartupService to do the work that needs to be done at startup.
            Intent startupServiceIntent = new Intent(this, StartupService.class);
            StartupService.enqueueWork(this, startupServiceIntent);
        }
        else
        {
            // perform any necessary operations before the user sees the event directory
            onAppStartupTaskFinished();
        }
    }

    /**
     * Removing pending callbacks first leaves at most one queued run(), however often this is
     * called.
     */
    private void updateUserInfo()
    {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    /**
     * Refreshes the user in the background when a network is available and handles the result on
     * the main thread. It reposts itself every 60 000 ms whether or not the network was up. onStop
     * removes the callback, and onStart restarts it through onAppStartupTaskFinished.
     */
    @Override
    public void run()
    {
        userUpdateHandler.removeCallbacks(this);

        if (NetworkAvailabilityCheck.isNetworkAvailable())
        {
            new NamedAsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doNamedInBackground()
                {
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    handleUserUpdate();
                }
            }.execute();
        }

        userUpdateHandler.postDelayed(this, 1000 * 60);
    }

    /**
     * Does nothing for unauthenticated users or app-level admins. For other users, a dissociated
     * preview count above zero triggers deletion of those previews.
     */
    private void handleUserUpdate()
    {
        if (!AuthenticationHelper.isAuthenticated())
        {
            return;
        }

        // Check if the current user is an admin at app level and if not, check for any dissociated previews
        User user = User.getInstance();
        if (user.isAdminAtAppLevel())
        {
            return;
        }

        if (user.getDissociatedPreviewEventsCount() > 0)
        {
            // Delete all dissociated previews of the user
            user.deleteDissociatedPreviewEvents();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears the selected event whenever the directory resumes; the cast picks the JSONObject
        // overload for the null argument.
        Event.setSelectedEvent((JSONObject) null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops broadcast delivery and the periodic refresh while the activity is not visible.
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this);
    }

    /**
     * Lazily creates the parcel, so callers never receive null even before a restore or any
     * search.
     */
    @NonNull
    public SearchParcel getSearchParcel()
    {
        if (searchParcel == null)
        {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    protected int specifyContentViewId()
    {
        // Layout the base activity inflates; onCreate looks up its search views after
        // super.onCreate.
        return R.layout.view_event_directory;
    }

    @Override
    protected boolean isBadgeable()
    {
        return false;
    }

    /**
     * Register a local broadcast listener with the Local Broadcast Manager. We need to hear about the
     * progress of the startup task done by StartupService.
     */
    private void registerLocalBroadcastListener()
    {
        // STARTED shows the dialog, and the tag check in showProgressDialog prevents a second
        // copy. PROGRESS prefers a "message" string; only when that is absent does it read
        // "progress", where -1 means none was sent. FINISHED runs the same completion path used
        // when no startup work was needed.
        this.receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(action))
                {
                    showProgressDialog();
                }
                else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(action))
                {
                    String status = intent.getStringExtra("message");
                    if (status != null)
                    {
                        setDialogMessage(status);
                    }
                    else
                    {
                        // For example, an intent carrying message "Loading" and progress 40 only
                        // updates the message, while one with progress 40 alone moves the bar to
                        // 40.
                        int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1)
                        {
                            setBarProgress(progress);
                        }
                    }
                }
                else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(action))
                {
                    onAppStartupTaskFinished();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        // Registered on the application context's manager, the same one
        // unregisterLocalBroadcastListener uses.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());

        if (broadcastManager != null)
        {
            broadcastManager.registerReceiver(this.receiver, filter);
        }
    }

    private void unregisterLocalBroadcastListener()
    {
        // The null check covers stops where startup work was not needed and no receiver was ever
        // registered.
        if (this.receiver != null)
        {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(this.receiver);
        }
    }

    /**
     * Returns true when the tagged fragment already exists or was just added. It returns false
     * when exchangeFragmentByTag throws IllegalStateException, and the caller then stops its
     * follow-up work.
     */
    private boolean showEventDirectoryFragment()
    {
        Fragment centerFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");

        if (centerFragment == null)
        {
            centerFragment = new EventDirectoryFragment();

            try
            {
                exchangeFragmentByTag(centerFragment, "centerFragment", R.id.container);
            }
            catch(IllegalStateException e)
            {
                // The fragment could not be added or replaced; fail gracefully.
                CCLogger.error(TAG, "showEventDirectoryFragment", "illegal state exception in exchangeFragmentByTag", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Order matters: theme, dismissing the dialog, the search overlay and the fragment come first.
     * If the fragment cannot be shown, screenshot handling, the security provider check, the
     * title, the user refresh and the deep-link event lookup are all skipped.
     */
    private void onAppStartupTaskFinished()
    {
        updateTheme();

        dismissProgressDialog();

        checkShowingSearchScreen();

        boolean fragmentWasShown = showEventDirectoryFragment();

        if (!fragmentWasShown)
        {
            return; // we could not show the fragment, so stop here
        }

        // In screenshot mode, disable push notifications.
        if (PreferencesHelper.getIsScreenshotMode())
        {
            NotificationSyncHelper.enablePushNotifications(false);
        }

        checkPlayServices();

        // The title comes from the "appDisplayName" setting, or the default string resource when
        // that setting is null.
        String title = AppSetting.settingValueForName("appDisplayName");
        if(title != null)
        {
            setTitle(title);
        }
        else
        {
            setTitle(getString(R.string.directory_title_default));
        }

        updateUserInfo();
        if (getIntent() != null)
        {
            Uri uri = getIntent().getData();
            if (uri != null)
            {
                // A launch URI whose event_oid query value is, say, "abc" triggers a background
                // lookup of that event; on success the event is selected, SplashController opens
                // with it as an extra, and the directory finishes.
                String eventOid = uri.getQueryParameter("event_oid");
                if (!TextUtils.isEmpty(eventOid))
                {
                    // Create and execute the query asynchronously to fetch the Event object.
                    CustomAsyncTask<String, Void, Event> findEventTask = new CustomAsyncTask<String, Void, Event>(this)
                    {
                        // Cancelling on detach, together with the isCancelled check in
                        // onPostExecute, keeps the task from opening SplashController for an
                        // activity that is gone.
                        @Override
                        protected void onActivityDetached()
                        {
                            super.onActivityDetached();
                            cancel(true);
                        }

                        @Override
                        protected Event doInBackground(String... params)
                        {
                            String eventOid = params[0];
                            return SyncObject.findFirstByOid(Event.class, eventOid);
                        }

                        @Override
                        protected void onPostExecute(Event event)
                        {
                            super.onPostExecute(event);

                            // The task is cancelled when the activity gets detached, so stop here in that case.
                            if (isCancelled())
                            {
                                return;
                            }

                            // Set the event as active and open the Splash Controller.
                            Event.setSelectedEvent(event);

                            if (EventDirectoryController.this != null)
                            {
                                Intent splashIntent = new Intent(EventDirectoryController.this, SplashController.class);
                                splashIntent.putExtra("com.pelnenix.activeEvent", event);
                                EventDirectoryController.this.startActivity(splashIntent);
                                EventDirectoryController.this.finish();
                            }
                        }
                    };
                    findEventTask.execute(eventOid);
                }
            }
        }
    }

    //region Progress Dialogs
    public void setBarProgress(int percentage)
    {
        // Clamps to 0–100 (130 becomes 100, -5 becomes 0) and does nothing when no progress dialog
        // is showing.
        if (percentage > 100)
        {
            percentage = 100;
        }

        if (percentage < 0)
        {
            percentage = 0;
        }

        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (dialogFragment != null)
        {
            ((ProgressDialogFragment) dialogFragment).setProgress(percentage);
        }
    }

    /**
     * Returns early when the FragmentManager is null or destroyed; the tag check keeps a STARTED
     * broadcast from stacking a second dialog over the one onStart already showed.
     */
    private void showProgressDialog()
    {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager == null || fragmentManager.isDestroyed())
        {
            return;
        }

        if (fragmentManager.findFragmentByTag("progressDialogTag") == null)
        {
            progressDialogFragment.show(fragmentManager, "progressDialogTag");
        }
    }

    private void dismissProgressDialog()
    {
        // dismissAllowingStateLoss lets the dismissal happen even after the activity's state has
        // been saved, where a plain dismiss would throw.
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (dialogFragment != null)
        {
            ((DialogFragment) dialogFragment).dismissAllowingStateLoss();
        }

    }

    public void setDialogMessage(final String message)
    {
        // Posted to the UI thread so callers on any thread can update the message; runOnUiThread
        // runs it at once when already on that thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
                if (dialogFragment != null)
                {
                    ((ProgressDialogFragment) dialogFragment).setMessage(message);
                }
            }
        });
    }
    //endregion

    private void checkPlayServices()
    {
        // Asks Play Services to install or update the security provider asynchronously. Success
        // needs no action; on failure, a user-resolvable error shows Play Services' own error
        // dialog with request code 9000.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener()
        {
            @Override
            public void onProviderInstalled()
            {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent)
            {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                if (apiAvailability.isUserResolvableError(errorCode))
                {
                    apiAvailability.getErrorDialog(EventDirectoryController.this, errorCode, 9000).show();
                }
            }
        });
    }

    /**
     * Safe to call before the menu exists; it simply does nothing.
     */
    public void expandSearchView()
    {
        if(searchMenuItem == null)
        {
            return;
        }
        searchMenuItem.expandActionView();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see it; if the activity was stopped,
        // the next onStart re-runs onAppStartupTaskFinished, which reads its URI.
        this.setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType()
    {
        // Tells the base activity to use the application-level database context rather than an
        // event-specific one.
        return DBContext.DBContextType.APP;
    }

    /**
     * Runs the stored submitted query on the directory fragment when it is the fragment tagged
     * "centerFragment"; otherwise nothing happens.
     */
    public void submitSearch()
    {
        Fragment f = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (f instanceof EventDirectoryFragment)
        {
            ((EventDirectoryFragment) f).doSearch(getSearchParcel().getSubmittedSearch().toString());
        }
    }

    /**
     * Public static so the framework can recreate it. Message and percentage are kept in fields
     * and applied in onCreateDialog, so values set before the dialog exists are not lost.
     */
    public static class ProgressDialogFragment extends DialogFragment
    {
        private ProgressDialog dialog;
        private int percentage = 0;
        /**
         * The default initializing message is read from the application context when the fragment
         * is constructed.
         */
        private String message = ApplicationDelegate.getContext().getString(R.string.directory_initialize_message);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            // A horizontal bar that cannot be cancelled, so the user cannot dismiss it while
            // startup work is running.
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * Stores the message and applies it right away only when the dialog has already been
         * built.
         */
        public void setMessage(String message)
        {
            this.message = message;

            if (dialog != null)
            {
                dialog.setMessage(this.message);
            }
        }

        /**
         * Stores the percentage for a later onCreateDialog and updates a live dialog if there is
         * one.
         */
        public void setProgress(int percentage)
        {
            this.percentage = percentage;

            if (dialog != null)
            {
                dialog.setProgress(this.percentage);
            }
        }

        //region Newrelic traces.
        @Override
        public void onStart()
        {
            super.onStart();
            // Reports the dialog's start and stop to New Relic's ApplicationStateMonitor as
            // activity start and stop events.
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop()
        {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
        }
        //endregion
    }
}
