package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.internal.BottomNavigationItemView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledBottomNavigationView;
import com.pelnenix.view.util.MenuStyleHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseDrawerOrBottomNavActivity extends BaseToolbarActivity
        implements DrawerNavigationHelper.NavigationDrawerActions, CCContentObserver.ContentObserverWrapper, Observer{
    private static final String TAG = BaseDrawerOrBottomNavActivity.class.getSimpleName();

    protected DrawerLayout drawerLayout;
    protected View drawer;
    protected ActionBarDrawerToggle drawerToggle;
    protected Runnable drawerClosedAction;
    protected StyledBottomNavigationView bottomNavigationView;

    private BroadcastReceiver receiver;
    BadgeActionView badgeView;
    BadgeView bottomTabBadgeView;
    private boolean searchExpanded;
    private CCContentObserver contentObserver;
    private ContentObserver observer;
    /**
     * Static, so it is shared by every instance. A newly created activity takes the tab chosen in
     * the previous one. currentBottomTabId keeps this instance's own tab.
     */
    private static int selectedBottomTabId = R.id.nav_guide;
    private int currentBottomTabId = R.id.nav_guide;

    protected abstract void onDrawerOpen();

    protected abstract void onDrawerClose();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.navigation_drawer);
        initDrawerToggle();
        showDrawerButton();
        initBottomNavigation();

        // With no selected event, the shared choice falls back to the guide tab before this
        // instance copies it.
        if (Event.getSelectedEvent() == null) {
            selectedBottomTabId = R.id.nav_guide;
        }
        currentBottomTabId = selectedBottomTabId;
    }

    @Override
    protected void onDestroy() {
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        super.onDestroy();
    }

    protected void initBottomNavigation() {
        bottomNavigationView = (StyledBottomNavigationView) findViewById(R.id.bottom_navigation);
        if (bottomNavigationView == null) return;
        if (!hasBottomNavigationView()) {
            bottomNavigationView.setVisibility(View.GONE);
            return;
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            String nxUrl = "";
            // Stored before the launch so the started activity's onCreate reads this tab. Ids
            // outside the switch leave the url empty, so nothing starts, yet the item still counts
            // as handled.
            selectedBottomTabId = item.getItemId();
            switch (item.getItemId()) {
                case R.id.nav_guide:
                    nxUrl = "nx://guide";
                    break;
                case R.id.nav_schedule:
                    nxUrl = "nx://activities";
                    break;
                case R.id.nav_me:
                    nxUrl = "nx://me";
                    break;
                case R.id.nav_more:
                    nxUrl = "nx://more";
                    break;
            }

            if (!TextUtils.isEmpty(nxUrl)) {
                startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getApplicationContext(), nxUrl));
            }
            return true;
        });
    }

    protected void setupAccessibility() {
        // Every tab is first labelled with zero unread items. updateBottomTabBadgeView later
        // relabels the Me tab with its real count.
        setBottomTabAccessibility(R.id.nav_guide, 0);
        setBottomTabAccessibility(R.id.nav_schedule, 0);
        setBottomTabAccessibility(R.id.nav_me, 0);
        setBottomTabAccessibility(R.id.nav_more, 0);
    }

    protected void setBottomTabAccessibility(int bottomTabViewId, int unreadItems) {
        View view = findViewById(bottomTabViewId);
        if (view != null) {
            // Only the four tab ids are handled. Any other id leaves the title id at 0, and
            // getString then throws Resources.NotFoundException.
            int bottomTabTitleId = 0;
            int bottomTabPosition = 0;
            switch (bottomTabViewId) {
                case R.id.nav_guide:
                    bottomTabTitleId = R.string.bottom_nav_tab_title_guide;
                    bottomTabPosition = 1;
                    break;
                case R.id.nav_schedule:
                    bottomTabTitleId = R.string.bottom_nav_tab_title_schedule;
                    bottomTabPosition = 2;
                    break;
                case R.id.nav_me:
                    bottomTabTitleId = R.string.bottom_nav_tab_title_me;
                    bottomTabPosition = 3;
                    break;
                case R.id.nav_more:
                    bottomTabTitleId = R.string.bottom_nav_tab_title_more;
                    bottomTabPosition = 4;
                    break;
            }

            StringBuilder sb = new StringBuilder();
            // Label order: tab title, optional unread phrase, tab role, then position of total.
            sb.append(getString(bottomTabTitleId)).append(" ");
            if (unreadItems > 0) {
                String unreadItemsString =
                        getResources().getQuantityString(R.plurals.description_bottom_nav_new_item,
                                unreadItems, unreadItems);
                sb.append(unreadItemsString).append(" ");
            }
            sb.append(getString(R.string.description_bottom_nav_tab)).append(" ");
            // Positions are fixed at 1 to 4. The total is the current menu size, which drops after
            // hideBottomNavigationItem, for example to 3 once Me is removed.
            sb.append(getString(R.string.description_bottom_nav_of, bottomTabPosition,
                    bottomNavigationView.getMenu().size()));
            view.setContentDescription(sb.toString());
        }
    }

    public boolean hasBottomNavigationView() {
        return Event.isNAXEventSelected();
    }

    public void showBottomNavigationView(boolean show) {
        if (null != bottomNavigationView) {
            if (show) {
                bottomNavigationView.setVisibility(View.VISIBLE);
            } else {
                bottomNavigationView.setVisibility(View.GONE);
            }
        }
    }

    public void setBottomNavigationState() {
        // The guide controller always owns the guide tab, whatever tab was shared at creation.
        if (this instanceof EventGuideController) {
            currentBottomTabId = R.id.nav_guide;
        }
        // Writes this instance's tab back into the shared value, so returning to an activity
        // restores its own selection rather than the last tapped one.
        selectedBottomTabId = currentBottomTabId;

        if (bottomNavigationView != null && hasBottomNavigationView()) {
            bottomNavigationView.refreshThemeValues();
            MenuItem menuItem = bottomNavigationView.getMenu().findItem(currentBottomTabId);
            if (menuItem != null)
                menuItem.setChecked(true);
        }
    }

    /**
     * Removes the bottom navigation menu item e.g.,Me.
     */
    public void hideBottomNavigationItem(int itemId) {
        if (bottomNavigationView != null) {
            Menu menu = bottomNavigationView.getMenu();
            menu.removeItem(itemId);
        }
    }

    public void updateBottomTabBadgeView(final int itemId) {
        if (bottomNavigationView == null) return;
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                String eventOid = getSelectedEventOidString();
                // The tab badge sums unread contacts and invitations. The toolbar badge sums
                // notifications and invitations instead.
                return BadgeCounter.countUnreadContacts(eventOid, getContext()) + BadgeCounter.countInvitations(eventOid);
            }

            @Override
            protected void onPostExecute(Integer totalCount) {
                // onPostExecute runs on the UI thread. The view is checked again there before use.
                if (bottomNavigationView == null) {
                    return;
                }

                BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);

                int unreadItemCount = 0;

                // The badge is created once, anchored to the item view found on the first positive
                // count, and then reused. A zero count hides it but keeps it.
                if (totalCount > 0) {
                    if (bottomTabBadgeView != null)
                        bottomTabBadgeView.setText(BadgeCounter.getCountString(totalCount));
                    else {
                        bottomTabBadgeView = new BadgeView(getContext(), item);
                        bottomTabBadgeView.setText(BadgeCounter.getCountString(totalCount));
                    }
                    bottomTabBadgeView.show(true);
                    unreadItemCount = totalCount;
                } else if (bottomTabBadgeView != null) {
                    bottomTabBadgeView.hide();
                }

                // The announced unread count matches the badge, or 0 when the badge is hidden.
                setBottomTabAccessibility(itemId, unreadItemCount);

            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void initDrawerToggle() {
        // Tablets get no toggle. drawerToggle stays null there, which is why every use of it
        // checks for null.
        if (!isTablet() && drawerLayout != null) {
            // ARGB colour: alpha 0xb3 is 179 of 255, about 70% opaque black.
            drawerLayout.setScrimColor(0xb3000000);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawer) {
                    super.onDrawerOpened(drawer);
                    AndroidUtility.dismissKeyboard(BaseDrawerOrBottomNavActivity.this);
                    BaseDrawerOrBottomNavActivity.this.onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    BaseDrawerOrBottomNavActivity.this.onDrawerClose();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // IDLE follows both a finished open and a finished close. The pending action
                    // runs once the drawer stops moving and is then discarded, so it runs at most
                    // once.
                    if (newState == DrawerLayout.STATE_IDLE) {
                        performDrawerClosedAction();
                    }
                }
            };
            // Fires only while the drawer indicator is disabled, that is while an up button is
            // shown, and acts as back.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerLayout != null) {
            // onCreateOptionsMenu rebuilds the badge view on every menu invalidation. The old
            // view's hidden state is read first and carried over to the new one.
            boolean isHidden = badgeView != null && badgeView.isHidden();
            if (isBadgeable()) {
                getMenuInflater().inflate(R.menu.action_badge, menu);
                MenuItem badgeItem = menu.findItem(R.id.action_badge);
                badgeView = new BadgeActionView(getContext(), badgeItem);
                MenuItemCompat.setActionView(badgeItem, badgeView);
                if (isHidden) {
                    badgeView.hide();
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateBadgeCount();
        return true;
    }

    @Override
    protected void onExpandSearchView(MenuItem item) {
        super.onExpandSearchView(item);
        searchExpanded = true;
        if (badgeView != null) {
            badgeView.hide();
        }
    }

    @Override
    protected void onCollapseSearchView(MenuItem item) {
        super.onCollapseSearchView(item);
        searchExpanded = false;
        if (badgeView != null) {
            badgeView.show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is consulted only when the toggle does not take the item.
        return !(drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) && super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }


    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawer);
    }

    public boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    /**
     * Exchange a fragment by tag.
     * Does nothing if the fragment is already the one with this tag; replaces the fragment
     * with this tag if one exists, otherwise adds the fragment to the layout.
     */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int resId) {
        if (fragment != null && tag != null) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
            // The same instance already under this tag means nothing to do.
            if (fragment == currentFragment) {
                return;
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // A fragment with this tag exists, so replace it. Otherwise, add it.
            if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                fragmentTransaction.replace(resId, fragment, tag);
            } else {
                fragmentTransaction.add(resId, fragment, tag);
            }

            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.commit();
            // Runs the commit at once, so later tag lookups see the new fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawer);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    public void showDrawerButton() {
        if (getSupportActionBar() != null && drawerToggle != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
            if (badgeView != null) badgeView.show();
        }
    }

    @Override
    public void showUpButton() {
        if (null != drawerToggle) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showUpButton();
        if (badgeView != null) badgeView.hide();
    }

    public boolean isDrawerEnabled() {
        return drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled();
    }

    @Override
    public void showCancelButton() {
        if (null != drawerToggle) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showCancelButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receiver, content observer and notification observer are attached here and detached in
        // onStop, so they stay balanced across start/stop cycles.
        initBroadcastReceiver();
        registerContentObserver();
        Notification.registerStateChangeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Observers are detached in onStop, so changes made while stopped were missed. Forcing a
        // notification refreshes both badges on every resume.
        Notification.forceNotifyObservers();

        setBottomNavigationState();

        // set up accessibility labels
        setupAccessibility();

        // Text larger than 1.2 times normal, or a display density above the device's stable
        // density, switches to styles that do not scale, so tab labels keep their size. Nothing
        // here restores the scaling styles.
        if ((bottomNavigationView != null) && (
                (getResources().getConfiguration().fontScale > 1.2d)
                        || (DisplayMetrics.DENSITY_DEVICE_STABLE < getResources().getConfiguration().densityDpi))) {
            bottomNavigationView.setItemTextAppearanceActive(R.style.typography_medium_small_text_no_scale);
            bottomNavigationView.setItemTextAppearanceInactive(R.style.typography_small_text_no_scale);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters from the same application-wide manager the receiver was registered with.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(receiver);
        }
        unregisterContentObserver();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        updateBadgeCount();
        updateBottomTabBadgeView(R.id.nav_me);
    }

    private void initBroadcastReceiver() {
        // The receiver object is kept and registered again on each start.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.pelnenix.userUpdated".equals(action) ||
                            "com.pelnenix.unreadMessages".equals(action)) {
                        updateBadgeCount();
                        updateBottomTabBadgeView(R.id.nav_me);
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.unreadMessages");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void registerContentObserver() {
        final Event activeEvent = ActiveEventHelper.getActiveEvent(getContext());
        // Without an active event nothing is registered and contentObserver stays null, which
        // unregisterContentObserver allows for.
        if (activeEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver",
                    "Unable to register content observer for null event.");
            return;
        }

        // The Handler is created in onStart on the main thread, so onChange runs there and may
        // update views.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The active event is read again on each change and matched against the same three
                // uris registered below.
                Event activeEvent = ActiveEventHelper.getActiveEvent(getContext());
                if (uri != null && activeEvent != null) {
                    if (uri.equals(EventContentProvider.buildEntityUri(activeEvent, "contacts").build())
                            || uri.equals(EventContentProvider.buildEntityUri(activeEvent, "schedule-item-invitees").build())
                            || uri.equals(EventContentProvider.buildListUri(activeEvent, "invitations").build())) {
                        updateBadgeCount();
                        updateBottomTabBadgeView(R.id.nav_me);
                    }
                } else {
                    CCLogger.warn(TAG, "registerContentObserver:onChange",
                            "Unable to handle change to content: uri = " + uri
                                    + ", event = " + activeEvent);
                }
            }
        };
        // The wrapper receives this activity and reaches the observer above through
        // getContentObserver.
        contentObserver = new CCContentObserver(this);

        Uri uri = EventContentProvider.buildEntityUri(activeEvent,
                "contacts").build();
        contentObserver.registerSelf(uri, false);
        uri = EventContentProvider.buildEntityUri(activeEvent,
                "schedule-item-invitees").build();
        contentObserver.registerSelf(uri, false);
        uri = EventContentProvider.buildListUri(activeEvent,
                "invitations").build();
        contentObserver.registerSelf(uri, false);
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        observer = null;
    }

    protected boolean isBadgeable() {
        return !isTablet() && new OpenedEvent().isBadgesEnabled();
    }

    private void updateBadgeCount() {
        if (isBadgeable() && badgeView != null) {
            AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    String eventOid =
                            getSelectedEventOidString();
                    return BadgeCounter.countNotifications(eventOid, getContext()) +
                            BadgeCounter.countInvitations(eventOid);
                }

                @Override
                protected void onPostExecute(Integer count) {
                    if (badgeView != null) {
                        badgeView.setCount(count);
                    }
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public void setDrawerClosedAction(Runnable action) {
        drawerClosedAction = action;
    }

    private void performDrawerClosedAction() {
        if (drawerClosedAction != null) {
            drawerClosedAction.run();
            drawerClosedAction = null;
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public class BadgeActionView extends LinearLayout {

        private MenuItem menuItem;
        private TextView badgeTextView;
        private int count;

        public BadgeActionView(Context context, MenuItem menuItem) {
            super(context);
            init(context);
            this.menuItem = menuItem;
        }

        public boolean isHidden() {
            // Hidden state follows the text view only. A new view starts GONE.
            return badgeTextView.getVisibility() != View.VISIBLE;
        }

        private void init(Context context) {
            badgeTextView = new TextView(context);
            badgeTextView.setVisibility(View.GONE);
            badgeTextView.setBackground(getResources().getDrawable(R.drawable.bkg_badge_count_oval));
            badgeTextView.setTextColor(getResources().getColor(R.color.badge_count_text));
            LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            badgeTextView.setLayoutParams(layoutParams);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the badge opens the drawer if it is closed.
                    if (!isDrawerOpen()) {
                        openDrawer();
                    }
                }
            });
            LayoutParams badgeViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // 10 dp converted to pixels, for example 20 px at a density of 2.0.
            int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            setPadding(sidePadding, 0, sidePadding, 0);

            setLayoutParams(badgeViewParams);
            addView(badgeTextView);
        }

        public void setCount(int count) {
            this.count = count;

            if (count > 0) {
                badgeTextView.setText(BadgeCounter.getCountString(count));
                show();
            } else {
                hide();
            }
        }

        public void hide() {
            badgeTextView.setVisibility(View.GONE);
            // Hiding also hides the menu item, so the action slot takes no room.
            menuItem.setVisible(false);
        }

        public void show() {
            // Shown only while the drawer indicator is enabled, the count is positive and no
            // search is expanded. The stored count lets later show() calls from search collapse or
            // showDrawerButton respect the last value.
            if (isDrawerEnabled() && count > 0 && !searchExpanded) {
                badgeTextView.setVisibility(View.VISIBLE);
                menuItem.setVisible(true);
            }
        }
    }

}
