/*
 * Hosts the schedule pages in a ViewPager with a tab strip, a floating add button and a
 * notification badge on the invitations tab. initTabs builds the adapter from the selected event
 * and picks the starting tab: saved state first, then a "tab" argument, then the stored last tab
 * for NAX events, else the first. A page listener keeps the title, the activity intent's data and
 * the button's visibility in step with the page. Between onStart and onStop it observes invitation
 * and recommendation content and a user-changed broadcast, recounting the badge or rechecking the
 * button. The tab is saved by id across rotation and, for NAX events, by position in an event
 * setting on pause.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentUtils;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.InvitationUtils;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.schedule.tabs.ScheduleTabsViewModel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.StyledTabLayout;
import com.pelnenix.view.util.StyleManager;
import com.readystatesoftware.viewbadger.BadgeView;

/***
 * A Fragment that has the tabs at the top that allows a user to switch between the different schedule types.
 */
public class ScheduleTabsFragment extends ThemeUpdateableFragment {

    private static final String TAG = ScheduleTabsFragment.class.getSimpleName();
    public StyledTabLayout tabLayout;
    public StyledFloatingActionButton fab;
    public ViewPager pager;
    private ContentObserver contentObserver; // Observes for new invitations.
    private BroadcastReceiver receiver;

    private SchedulePagerAdapter pagerAdapter;

    /**
     * Null until initBadger finds an invitations tab, and again after onDestroyView; while null,
     * badge counts are skipped.
     */
    BadgeView notificationBadger;

    /**
     * -2 means no tab has been remembered; otherwise it holds the pager position captured in
     * onDestroyView.
     */
    int tabForSaveInstanceState = -2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.view_schedule_tabs_fragment, container, false);
        pager = (ViewPager) v.findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so switching between nearby
        // tabs does not rebuild their fragments.
        pager.setOffscreenPageLimit(2);
        tabLayout = (StyledTabLayout) v.findViewById(android.R.id.tabhost);
        fab = (StyledFloatingActionButton) v.findViewById(R.id.list_floating_action_button);
        // The button's action depends on the tab shown when it is tapped, not the one shown when
        // it was created.
        fab.setOnClickListener(button -> {
            ScheduleTab currentTab = getCurrentTab();

            // Only handle the request if the tab supports creating an appointment.
            if (currentTab.isAddButtonSupported()) {
                AppointmentRequirements.handleAppointmentCreationRequest(currentTab.getNxUrl());
            }
        });

        initTabs(savedInstanceState);

        return v;
    }

    @SuppressLint("StaticFieldLeak")
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        super.onPause();
        if (Event.isNAXEventSelected() && tabLayout != null) {
            // save off the current tab selection so next time they enter the program they
            // don't have to navigate to the proper tab again
            new AsyncTask<Integer, Object, Object>() {
                @Override
                protected Object doInBackground(Integer... params) {
                    // The position is read from tabLayout on the main thread and passed in as the
                    // task argument; only the setting update and save run in the background.
                    int currentSelectedTabIndex = params[0];
                    Event event = ActiveEventHelper.getActiveEvent(ScheduleTabsFragment.this);
                    // Fetches the stored setting, or a new one defaulting to this index, then
                    // overwrites its value and saves the event, so the setting always holds the
                    // latest position.
                    EventSetting lastTabViewedInSchedule = event.getEventSettingForNameOrDefault("lastTabViewedInSchedule", String.valueOf(currentSelectedTabIndex));
                    lastTabViewedInSchedule.setValue(String.valueOf(currentSelectedTabIndex));
                    event.putSetting(lastTabViewedInSchedule);
                    event.save(getActivity());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar loses its elevation while this screen is started and gets it back in onStop.
        ElevationUtility.setToolbarElevation(getActivity(), false);
        // Registered here and unregistered in onStop, so content and broadcast callbacks only
        // arrive while the fragment is started.
        registerBroadcastReceiver();
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
        ElevationUtility.setToolbarElevation(getActivity(), true);
    }

    /**
     * Remembers the current tab so it can still be saved in onSaveInstanceState
     * after the views have been destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pager != null) {
            tabForSaveInstanceState = pager.getCurrentItem();
        }
        // Dropping the badge makes the next updateTabs build a new one on the new tab layout, and
        // any badge-count task still running stops at its null check.
        notificationBadger = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the tab id rather than its position
        if (pager != null) {
            // initTabs maps the id back to a position with getTabIndex, so the same tab is
            // restored even if its position has changed.
            outState.putInt("tab", pagerAdapter.viewModel.getTab(pager.getCurrentItem()).getTabId());
        } else if (tabForSaveInstanceState != -2) {
            // if pager is null, check if we have tabForSaveInstanceState set manually
            outState.putInt("tab", pagerAdapter.viewModel.getTab(tabForSaveInstanceState).getTabId());
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void initTabs(Bundle savedInstanceState) {
        Event selectedEvent = Event.getSelectedEvent();

        // Without a selected event the hosting activity is finished and the adapter is never
        // created.
        if (selectedEvent == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        // The arguments are handed on so the Schedule tab's fragment can receive the
        // "filterQueryString" it was launched with.
        pagerAdapter = new SchedulePagerAdapter(selectedEvent, getChildFragmentManager(), getArguments());
        pager.setAdapter(pagerAdapter);


        int currentItem;
        // Get the stored tab and preferred tab index/
        if (savedInstanceState != null) { // rotation
            currentItem = pagerAdapter.viewModel.getTabIndex(savedInstanceState.getInt("tab"));
        } else if (getArguments() != null && getArguments().get("tab") != null) {
            // if launched with a tab extras, show the specified tab
            currentItem = pagerAdapter.viewModel.getTabIndex(getArguments().getInt("tab"));
        } else if (Event.isNAXEventSelected()) {
            String lastTabViewedInSchedule = EventSetting.settingValueForName("lastTabViewedInSchedule");

            // if attendee has previously selected a tab, go back to that tab
            if (!TextUtils.isEmpty(lastTabViewedInSchedule)) {
                // This setting holds a position written by onPause, not a tab id, so it is used
                // directly as the index.
                currentItem = Integer.parseInt(lastTabViewedInSchedule);
            } else {
                currentItem = 0;
            }
        } else {
            currentItem = 0;
        }

        int tabsCount = pagerAdapter.viewModel.getTabsCount();
        // Out-of-range positions fall back to the first tab; for example, a stored 3 with only 2
        // tabs becomes 0.
        if (currentItem >= tabsCount) {
            currentItem = 0;
        }

        // The button and title are set by hand here because the page listener is only added after
        // setCurrentItem, so selecting the starting page does not trigger it.
        ScheduleTab currentTab = pagerAdapter.viewModel.getTab(currentItem);
        if (currentTab != null) {
            if (currentTab.isAddButtonSupported()) {
                fab.show();
            } else {
                fab.hide();
            }

            pager.setCurrentItem(currentItem);
        }

        // hide tabLayout if we only have one tab
        if (tabsCount == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        // Keeps the title, the activity intent and the add button in sync with the selected page
        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            /** This is called when a new page is selected */
            public void onPageSelected(int position) {
                updateTitle();
                // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager
                // id and item id, so this finds the fragment shown for the current page.
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag(String.format("android:switcher:%d:%d", pager.getId(), pagerAdapter.getItemId(pager.getCurrentItem())));
                if (currentFragment instanceof MultiDaysScheduleListFragment || currentFragment instanceof InvitationsFragment) {
                    //update nxUrl
                    Intent intent = currentFragment.getActivity().getIntent();
                    // For schedule-list and invitations pages, the activity intent's data becomes
                    // the selected tab's URL.
                    Uri uri = Uri.parse(pagerAdapter.getNxUrl(position));
                    intent.setData(uri);

                    currentFragment.getActivity().setIntent(intent);
                }

                // Only show add button on tabs where it's supported
                if (pagerAdapter.viewModel.getTab(position).isAddButtonSupported()) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            // This method will be invoked when the current page is scrolled
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Called when the scroll state changes:
            public void onPageScrollStateChanged(int state) {
                // The button is hidden while a swipe is dragging or settling and shown again at
                // idle only if the tab it settled on supports adding.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (pagerAdapter.viewModel.getTab(pager.getCurrentItem()).isAddButtonSupported()) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        fab.hide();
                        break;
                }
            }
        };
        updateTitle();
        pager.addOnPageChangeListener(onPageChangeListener);
        // The tab strip takes its labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Runs after setupWithViewPager because building the badge needs the invitations tab to
        // exist in tabLayout.
        updateTabs();
    }

    private void updateTitle() {
        ScheduleTab tab = getCurrentTab();

        // The Schedule tab sets a different activity title string from its own tab title; every
        // other tab uses its tab title.
        if (tab.tabId == R.id.schedule_tab) {
            getActivity().setTitle(R.string.schedule_schedule_tab_title);
        } else {
            getActivity().setTitle(tab.getTitleId());
        }
    }

    private ScheduleTab getCurrentTab() {
        return pagerAdapter.viewModel.getTab(pager.getCurrentItem());
    }

    private void registerBroadcastReceiver() {
        // Observe for new invitations
        if (contentObserver == null) {
            // One observer serves both URIs and is created only once, so repeated onStart calls
            // reuse it.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateNotificationsBadgeCount();
                }
            };
        }

        Event event = ActiveEventHelper.getActiveEvent(this);
        Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
        Uri recommendationsUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();

        // Each URI is observed only if it was built with an authority.
        if (invitationsUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(invitationsUri, false, contentObserver);
        }

        if (recommendationsUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(recommendationsUri, false, contentObserver);
        }

        if (receiver == null) {
            // Reacts to the local "com.pelnenix.userChanged" broadcast by rechecking whether the
            // current tab shows the add button.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    configureFabVisibility();
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userChanged");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    protected void configureFabVisibility() {
        if (pagerAdapter.viewModel.getTab(pager.getCurrentItem()).isAddButtonSupported()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void updateNotificationsBadgeCount() {
        // No badge means no invitations tab, so nothing is counted.
        if (notificationBadger == null) {
            return;
        }

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                Event event = Event.getSelectedEvent();
                int invitationNotifications = InvitationUtils.getInvitationAttendeesCount(event);
                // The badge shows the sum of invitation attendees and appointment recommendations,
                // counted off the main thread.
                int schedulerReccommendationNotifications = AppointmentUtils.getAppointmentRecommendationsCount(event);

                return invitationNotifications + schedulerReccommendationNotifications;
            }

            @Override
            protected void onPostExecute(Integer numNotifications) {
                // Checked again because the view, and with it the badge, can be destroyed while
                // the count is running.
                if (notificationBadger == null) {
                    return;
                }
                // Hidden first, so a count of zero leaves no badge showing.
                notificationBadger.hide();

                if (numNotifications != null && numNotifications > 0) {
                    // Capped at 99, so a count of 120 shows "99".
                    notificationBadger.setText(""+Math.min(numNotifications, 99));
                    notificationBadger.show();
                }
            }
        }.execute();
    }

    /**
     * Updates the theme for the schedule tabs
     */
    @Override
    protected void updateTheme() {
        updateTabs();
    }

    private void unregisterBroadcastReceiver() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Updates the tabs for the events theme
     */
    protected void updateTabs() {
        // Requires the host activity to be an AViewController; it supplies the theme's action bar
        // colors.
        int themeBgColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
        int themeFgColor = ((AViewController) getActivity()).getActionBarTitleColor();

        if (tabLayout != null) {
            // Unselected tab text uses the theme's foreground color at 70% alpha; the selected tab
            // uses it at full strength.
            tabLayout.setTabTextColors(StyleManager.applyAlpha(themeFgColor, 0.7f), themeFgColor);
            tabLayout.setBackgroundColor(themeBgColor);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.list_section_header_base));

            // The badge is built once; later theme changes only recolor its tab text.
            if (notificationBadger == null) {
                initBadger(themeFgColor, StyleManager.applyAlpha(themeFgColor, 0.7f));
            } else {
                updateTabThemeWithBadge(themeFgColor, StyleManager.applyAlpha(themeFgColor, 0.7f));
            }
        }
    }

    private void initBadger(int selectedColor, int unselectedColor) {

        if (pagerAdapter == null) {
            return;
        }

        TabLayout.Tab tab = null;
        // -2 from the view model means there is no invitations tab, so no badge is made.
        int invitationsTabPosition = pagerAdapter.getTabPosition(R.id.invitations_tab);
        if (invitationsTabPosition != -2) {
            tab = tabLayout.getTabAt(invitationsTabPosition);
        }

        if (tab == null) {
            return;
        }

        // Replaces the invitations tab's default view with an inflated text view carrying the
        // appointments label, so a badge can be attached to it.
        TextView tabView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabLayout, false);
        tabView.setText(getString(R.string.profile_nav_appointments));
        // Selected state maps to selectedColor and every other state to unselectedColor.
        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{
                                android.R.attr.state_selected
                        },
                        new int[]{
                                -android.R.attr.state_selected
                        }
                },
                new int[]{
                        selectedColor,
                        unselectedColor
                }
        );
        tabView.setTextColor(stateList);
        tab.setCustomView(tabView);
        notificationBadger = new BadgeView(getActivity(), tabView, true);
        notificationBadger.setBadgeMargin(15);
        notificationBadger.setBadgeBackgroundColor(getResources().getColor(R.color.badge_count_bg));
        notificationBadger.setTextColor(getResources().getColor(R.color.badge_count_text));
        ViewParent tabViewParent = notificationBadger.getParent();
        // The badge's parent, which holds both the label and the badge, becomes the tab's custom
        // view in place of the bare label.
        tab.setCustomView((View) tabViewParent);
        // Marks the new view selected when the invitations tab is already current, so it shows the
        // selected color right away.
        if (pager != null && pager.getCurrentItem() == invitationsTabPosition) {
            ((View) notificationBadger.getParent()).setSelected(true);
        }
    }

    private void updateTabThemeWithBadge(int selectedColor, int unselectedColor) {
        if (notificationBadger == null) {
            return;
        }

        // The badge's target is the tab label created in initBadger; only its text colors are
        // updated.
        TextView tabTextView = (TextView) notificationBadger.getTarget();

        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{
                                android.R.attr.state_selected
                        },
                        new int[]{
                                -android.R.attr.state_selected
                        }
                },
                new int[]{
                        selectedColor,
                        unselectedColor
                }
        );
        tabTextView.setTextColor(stateList);
    }

    /**
     * Pager adapter for the schedule tabs, backed by a ScheduleTabsViewModel.
     * This uses FragmentPagerAdapter instead of FragmentStatePagerAdapter.
     */
    public static class SchedulePagerAdapter extends FragmentPagerAdapter {

        /**
         * Supplies the tab list and id/position lookups; the outer fragment also reads it
         * directly.
         */
        private ScheduleTabsViewModel viewModel;

        /**
         * The fragment most recently made primary by the pager, recorded in setPrimaryItem.
         */
        private Fragment currentFragment;

        // We need to save off the args so that we can send it to the appropriate ViewPager.
        private Bundle args;

        public SchedulePagerAdapter(Event event, FragmentManager fm, Bundle args) {
            super(fm);
            viewModel = new ScheduleTabsViewModel(event);
            this.args = args;
        }

        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ScheduleTab tab = viewModel.getTab(position);

            // Uses the application context because the adapter holds no activity.
            return ApplicationDelegate.getContext().getString(tab.getTitleId());
        }

        private String getNxUrl(int position) {
            return viewModel.getTab(position).getNxUrl();
        }

        @Override
        public Fragment getItem(int position) {

            ScheduleTab tab = viewModel.getTab(position);
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            // Each page fragment is chosen by tab id; an id not listed here yields a null
            // fragment.
            if (tab.tabId == R.id.schedule_tab) {
                fragment = new ScheduleListFragment();
                if (args != null) {
                    // Only the Schedule tab receives the launch filter query string.
                    bundle.putString("filterQueryString", args.getString("filterQueryString"));
                }
            } else if (tab.tabId == R.id.my_schedule_tab) {
                fragment = new MyScheduleListFragment();
            } else if (tab.tabId == R.id.invitations_tab) {
                fragment = new InvitationsFragment();
                bundle.putBoolean("from_schedule", true);
            }

            if (fragment != null) {
                fragment.setArguments(bundle);
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every item as moved on each data-set change, so the pager tears down and
            // re-adds all its pages.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return viewModel.getTabs().size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The current fragment is replaced only when a different non-null page becomes
            // primary.
            if (object != null && getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public int getTabPosition(int tabID) {
            // Returns the view model's index for the id; initBadger treats -2 as not found.
            return viewModel.getTabIndex(tabID);
        }
    }
}
