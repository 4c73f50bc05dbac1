/*
 * Shows the activity feed as a tab strip over a ViewPager with one or two pages: the event feed at
 * index 0 and, when the social wall feature is enabled, a social wall at index 1. onCreate fixes
 * the page count and the starting tab, which comes from the arguments, then from the last tab
 * saved in EventSetting, then 0. onViewCreated builds the pager with that count and applies any
 * tab position saved in the instance state. A floating action button asks the current page to
 * post; page changes hide it away from page 0, and it is also hidden for users who may not post.
 * The pager adapter reports a page view whenever the primary page changes, and onPause stores the
 * selected tab for the next visit.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Dao;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.util.StyleManager;

import java.util.Observable;
import java.util.Observer;

public class ActivityFeedTabsFragment extends ThemeUpdateableFragment implements Observer {

    public static final String TAG = "ActivityFeedTabsFragment";

    private TabLayout tabs;
    private ViewPager pager;
    private ActivityFeedPagerAdapter adapter;
    /**
     * Set in onCreate, which runs before onViewCreated builds the pager adapter with it; either 1
     * or 2.
     */
    private int totalPageCount;
    /**
     * -1 means no tab has been chosen yet; onCreate fills it from the arguments or from the stored
     * setting.
     */
    private int tabPosition = -1;
    private StyledFloatingActionButton fab;

    public ActivityFeedTabsFragment() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = view.findViewById(R.id.activity_feed_tabs);
        adapter = new ActivityFeedPagerAdapter(getChildFragmentManager(), totalPageCount);
        pager = view.findViewById(R.id.activity_feed_pager);
        fab = view.findViewById(R.id.list_floating_action_button);

        // With at most two pages, a limit of 2 keeps both page fragments alive while swiping.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        // Posting is handed to whichever page is primary, and only if that page implements
        // ActivityFeedPostHandler.
        fab.setOnClickListener(v -> {
            if (adapter.getCurrentFragment() instanceof ActivityFeedPostHandler) {
                ((ActivityFeedPostHandler) adapter.getCurrentFragment()).post();
            }
        });
        updateFloatingActionButton();

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // The button is tied to the first page; returning to page 0 checks again whether the
            // user may post.
            public void onPageSelected(int position) {
                if (position != 0) {
                    fab.hide();
                } else {
                    updateFloatingActionButton();
                }
            }

            public void onPageScrollStateChanged(int state) {
                // Hide the button while the pager moves, and bring it back only once the pager
                // rests on page 0.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (pager.getCurrentItem() == 0) {
                            updateFloatingActionButton();
                            break;
                        }
                        // Idle on any other page: fall through and keep the button hidden
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        fab.hide();
                        break;
                }
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        tabs.setupWithViewPager(pager);

        // A single page needs no tab strip.
        if (totalPageCount == 1) {
            tabs.setVisibility(View.GONE);
        }

        // Retrieve the tab position from the savedInstanceState
        if (savedInstanceState != null && savedInstanceState.containsKey("tab_position")) {
            tabPosition = savedInstanceState.getInt("tab_position");
        }

        // Clamp again, because a saved position may exceed the current page count; for example, a
        // saved 1 with one page gives 0.
        if (tabPosition >= totalPageCount) {
            tabPosition = totalPageCount - 1;
        }
        pager.setCurrentItem(tabPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two tabs when the social wall is enabled, otherwise one. After recreation the saved
        // count is used, so the pager keeps the count it had before even if the feature check now
        // gives a different result.
        int numOfTabs = 2;
        if (savedInstanceState == null) {
            totalPageCount = isSocialWallEnabled() ? numOfTabs : 1;
        } else {
            totalPageCount = savedInstanceState.getInt("totalPageCount", isSocialWallEnabled() ? numOfTabs : 1);
        }

        Bundle bundleArgs = getArguments();
        if (bundleArgs != null) {
            // Opening with fragment set to "notifications" selects the last page.
            if ("notifications".equals(bundleArgs.getString("fragment"))) {
                tabPosition = totalPageCount - 1;
            } else {
                tabPosition = bundleArgs != null ? bundleArgs.getInt("tab_position", -1) : -1;
            }
        }

        // No tab came from the arguments, so fall back to the value onPause stored, then to 0.
        // Example: a stored "1" with the social wall disabled gives totalPageCount 1, so the index
        // is clamped to 0.
        if (tabPosition == -1) {
            // Check if user has a last viewed tab
            String lastViewedTab = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(lastViewedTab)) {
                tabPosition = Integer.parseInt(lastViewedTab);
            } else {
                tabPosition = 0;
            }
            if (tabPosition >= totalPageCount) {
                tabPosition = totalPageCount - 1;
            }
        }
    }

    public boolean isSocialWallEnabled() {
        return new OpenedEvent().isFeatureEnabled(Event.Feature.SOCIAL_WALL);
    }

    /**
     * True when sharing is disabled or the user is blocked, or when the event requires login for
     * the feed and nobody is signed in.
     */
    public boolean isActivityFeedDisabledForUser() {
        return SocialSharingHandler.isSharingDisabledOrUserBlocked() ||
                (!AuthenticationHelper.isAuthenticated() &&
                        Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN));
    }

    /**
     * Shows or hides the button using only isActivityFeedDisabledForUser, whatever page is
     * current.
     */
    public void updateFloatingActionButton() {
        if (isActivityFeedDisabledForUser()) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    public void onStart() {
        super.onStart();
        // Toolbar elevation is turned off while this screen is started and turned back on in
        // onStop; the observer registration is paired the same way.
        ElevationUtility.setToolbarElevation(getActivity(), false);
        getActivity().setTitle(getResources().getString(R.string.activity_feed_title));
        Notification.registerStateChangeObserver(this);
        updateFloatingActionButton();
    }

    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);
        Notification.unregisterStateChangeObserver(this);
    }

    protected void updateTheme() {
        // The hosting activity must be an AViewController for this cast to succeed.
        AViewController viewController = (AViewController) getActivity();
        if (viewController != null) {
            int titleColor = viewController.getActionBarTitleColor();
            int backgroundColor = viewController.getActionBarBackgroundColor();

            // Unselected tabs use the title color at 70% alpha, and the selected tab uses the full
            // color.
            if (tabs != null) {
                // Update the tabs colors
                tabs.setTabTextColors(StyleManager.applyAlpha(titleColor, 0.7f), titleColor);
                tabs.setBackgroundColor(backgroundColor);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (tabs != null) {
            // Read back in onViewCreated, where it overrides the tab chosen in onCreate.
            outState.putInt("tab_position", tabs.getSelectedTabPosition());
        }
        // Read back in onCreate so the page count survives recreation.
        outState.putInt("totalPageCount", totalPageCount);
    }

    public void onPause() {
        super.onPause();
        // The position is captured on the main thread when the task is started; the write runs on
        // the shared thread pool rather than the serial executor, under the key onCreate reads.
        if (tabs != null) {
            // Persist the selected tab in the background
            new AsyncTask<Integer, Void, Void>() {
                protected Void doInBackground(Integer... integers) {
                    // kept where onCreate reads it (the events table has no such column)
                    EventSetting.saveSettingValueForName(String.valueOf(integers[0]), "lastTabViewedInEventCompass", true);
                    return null;
                }
            }.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, tabs.getSelectedTabPosition()
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Need to manually forward onActivityResult messages to the active fragment
        Fragment f = getChildFragmentManager().findFragmentByTag(
                String.format("android:switcher:%d:%d", pager.getId(), adapter.getItemId(pager.getCurrentItem())));
        // Found by the tag FragmentPagerAdapter gives each page, android:switcher:<pager id>:<item
        // id>, where the item id defaults to the position; the result is null if that page has not
        // been added.
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Notification state changes are observed between onStart and onStop, but they trigger no
     * action here.
     */
    public void update(Observable observable, Object arg) {
    }

    /**
     * Builds pages on demand and tracks the primary page for the button and for analytics.
     */
    private class ActivityFeedPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed when the adapter is created; getCount always returns it.
         */
        public final int PAGE_COUNT;
        private Fragment currentFragment;

        public ActivityFeedPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            PAGE_COUNT = pageCount;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the social wall, so the social wall exists only when
            // the page count is 2.
            if (position == 0) {
                return new ActivityFeedFragment();
            } else {
                return new SocialWallFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_event_feed_title);
            } else {
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_social_wall_title);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this often; the identity check makes the player action and the
            // page-view event fire only when the primary page really changes.
            if (object != null && getCurrentFragment() != object) {
                currentFragment = (Fragment) object;

                // Register the view-activity-feed player action when the first tab's feed becomes primary
                if (getActivity() instanceof GuideActivity
                        && currentFragment instanceof ActivityFeedFragment && position == 0) {
                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ACTIVITY_FEED);
                }

                TrackedParameterMap args = new TrackedParameterMap();

                String title;

                // Example: on page 1 the title is the activity feed label, then " > ", then the
                // social wall tab title; page 0 uses the all-activity title instead of its own tab
                // title.
                if (position != 0) {
                    title = String.format("%s > %s", getResources().getString(R.string.side_nav_my_items_activity_feed),
                                                                                                getPageTitle(position));
                } else {
                    title = String.format("%s > %s",
                            getResources().getString(R.string.side_nav_my_items_activity_feed),
                            getResources().getString(R.string.activity_feed_all_activity_title));
                }

                args.put(TrackedParameterType.VIEW_TITLE, title);
                // This fragment's arguments are passed along with the title.
                AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null,
                                            getArguments(), args);
            }

            // The base call must still run so FragmentPagerAdapter updates its own primary
            // fragment.
            super.setPrimaryItem(container, position, object);
        }
    }
}
