/*
 * Shows the player's game progress for an event: a profile header with score, rank and stats, and
 * an expandable list of achievement categories. Three cursor loaders (categories, achievements,
 * player progress) query the game content provider by event oid. Each finished load feeds the
 * shared adapter, refreshes the header and resizes the list to its full content height. On start a
 * background task checks login, and another fetches the remote player; a failed fetch shows the
 * disabled view instead. Scroll state and the disabled flag survive recreation through the saved
 * bundle, and a local "com.pelnenix.userUpdated" broadcast, received only while started, reruns
 * all three loaders.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;
import com.pelnenix.view.LoadableImageView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.NumberFormat;

public class MyProgressFragment extends BaseGameFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Resolved once when the class is first loaded, so the application context must already be
     * available then, and the value never changes afterwards.
     */
    public static final String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_my_progress_title);
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String GAME_DISABLED_KEY = "gameDisabled";
    /**
     * Written by the background check in showLoginButton and combined with a live authentication
     * check in isLoggedIn().
     */
    public boolean isLoggedIn = false;
    private ExpandableAchievementsAdapter achievementsAdapter;
    /**
     * Non-null only when a saved bundle held list state; it stops the first group from
     * auto-expanding and skips the remote reload in onStart unless the game was disabled.
     */
    private Parcelable listState;
    private int listPosition;
    private int itemPosition;
    private ExpandableListView achievementsList;

    /**
     * Stays null until restored or set by the remote load; onStart unboxes it only when listState
     * is non-null, which implies onCreate already read it from the bundle.
     */
    private Boolean gameDisabled;
    private View gameDisabledView;
    private View gameEnabledView;
    private BroadcastReceiver userUpdatedReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View progressView = inflater.inflate(R.layout.game_my_progress_layout, container, false);
        achievementsList = (ExpandableListView) progressView.findViewById(R.id.game_progress_achievements_list);
        // The adapter is built in onCreate, which runs before onCreateView, so it is never null
        // here.
        achievementsList.setAdapter(achievementsAdapter);
        achievementsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView lv, View v, int groupPosition, long id) {
                // The size is computed before the list applies the toggle; returning false lets
                // the list expand or collapse the group itself.
                setListViewHeight(lv, groupPosition);
                return false;
            }
        });
        gameDisabledView = progressView.findViewById(R.id.game_disabled_content);
        gameEnabledView = progressView.findViewById(R.id.game_enabled_content);
        return progressView;
    }

    // Sizes the list to fit all groups plus the children of expanded groups; the given group's
    // expanded state is treated as toggled, since the click has not been applied yet.
    private void setListViewHeight(ExpandableListView listView, int groupToExclude) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();

        int totalHeight = 0;
        int childCount = 0;
        // An exact width lets rows with wrapping text report their real height, while UNSPECIFIED
        // height gives each row its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Rows are inflated fresh with no recycled view and are used only to measure height.
            View groupItem = adapter.getGroupView(i, false, null, listView);
            groupItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // Counts children of groups that will be expanded after the click: if group 2 is
            // expanded and clicked it is skipped as about to collapse; if group 3 is collapsed and
            // clicked it is counted; with -1 every currently expanded group counts.
            if (((listView.isGroupExpanded(i)) && (i != groupToExclude)) || (!(listView.isGroupExpanded(i)) && (i == groupToExclude))) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View listItem = adapter.getChildView(i, j, false, null, listView);
                    listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();
                    ++childCount;
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider per visible row: for example, 3 groups plus 4 children with a 1 px divider
        // add 7 px.
        totalHeight += listView.getDividerHeight() * (adapter.getGroupCount() + childCount);
        // A total under 10 px, such as 0 when there are no groups yet, falls back to 200 px so the
        // list stays visible.
        params.height = totalHeight < 10 ? 200 : totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any loader starts so onLoadFinished always has a target.
        achievementsAdapter = new ExpandableAchievementsAdapter(getActivity());
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            listPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            itemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
            gameDisabled = savedInstanceState.getBoolean(GAME_DISABLED_KEY, false);
        }
        // Loaders start here rather than in onStart, so the adapter begins filling before the view
        // is even shown.
        loadCategories();
        loadAchievements();
        loadPlayerProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        showLoginButton();
        registerUserUpdatedReceiver();
        // Refetches on a fresh start or when the last attempt disabled the game; a restored list
        // with the game enabled keeps using the local provider data.
        if (listState == null || gameDisabled) {
            loadRemotePlayerProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so user updates are handled only while the
        // fragment is started.
        unregisterUserUpdatedReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A gameDisabled that is still null is saved as false.
        outState.putBoolean(GAME_DISABLED_KEY, gameDisabled != null && gameDisabled);
        if (achievementsList != null) {
            outState.putParcelable(LIST_STATE_KEY, achievementsList.onSaveInstanceState());
            outState.putInt(LIST_POSITION_KEY, achievementsList.getFirstVisiblePosition());
            View v = achievementsList.getChildAt(0);
            // The first visible child's top offset, later passed to setSelectionFromTop to restore
            // the exact pixel scroll.
            outState.putInt(ITEM_POSITION_KEY, (v == null) ? 0 : (v.getTop() - 0));
        } else {
            // Without a view no list state is written, so a restored fragment starts with
            // listState null.
            outState.putInt(LIST_POSITION_KEY, 0);
            outState.putInt(ITEM_POSITION_KEY, 0);
        }
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void registerUserUpdatedReceiver() {
        // A new receiver is created on every start; unregistering clears the field so a second
        // stop does nothing.
        userUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadAchievements();
                loadCategories();
                loadPlayerProgress();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                userUpdatedReceiver,
                new IntentFilter("com.pelnenix.userUpdated")
        );
    }

    private void unregisterUserUpdatedReceiver() {
        if (userUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver = null;
        }
    }

    final boolean isLoggedIn() {
        // True if the last background check found a login or authentication is reported right now.
        return isLoggedIn || AuthenticationHelper.isAuthenticated();
    }

    private void showProfile() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        final String eventOid = event != null ? event.getOid() : null;

        // The login check runs on the thread pool; the header is touched only in onPostExecute and
        // only if the view still exists.
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return isLoggedIn();
            }

            @Override
            protected void onPostExecute(Boolean loggedIn) {
                View view = getView();
                if (view == null) {
                    return;
                }

                LoadableImageView profileImage = (LoadableImageView) view.findViewById(R.id.self_portrait);
                TextView scoreText = (TextView) view.findViewById(R.id.score);
                TextView achievementsText = (TextView) view.findViewById(R.id.achievements);
                TextView rankText = (TextView) view.findViewById(R.id.rank);
                TextView categoriesText = (TextView) view.findViewById(R.id.categories);
                TextView nameText = (TextView) view.findViewById(R.id.name);

                // A null result is treated as logged out.
                if (loggedIn != null && loggedIn) {
                    showUserProfile(profileImage, nameText, scoreText, achievementsText, rankText, categoriesText);
                } else {
                    showDefaultProfile(profileImage, nameText, scoreText, achievementsText, rankText, categoriesText);
                }
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    final void showUserProfile(LoadableImageView profileImage, TextView nameText, TextView scoreText, TextView achievementsText, TextView rankText, TextView categoriesText) {
        profileImage.load(User.getInstance().getUserIcon());
        String name = User.getInstance().getFirstName() + " " + User.getInstance().getLastName();
        nameText.setText(name);
        nameText.setVisibility(View.VISIBLE);
        showStats(scoreText, achievementsText, rankText, categoriesText, false);
    }

    final void showDefaultProfile(LoadableImageView profileImage, TextView nameText, TextView scoreText, TextView achievementsText, TextView rankText, TextView categoriesText) {
        profileImage.setImageResource(R.drawable.no_profile_image);
        nameText.setVisibility(View.GONE);
        // Passing true makes showStats print "-" for rank.
        showStats(scoreText, achievementsText, rankText, categoriesText, true);
    }

    private void showStats(TextView scoreText, TextView achievementsText, TextView rankText, TextView categoriesText, boolean appTokenStats) {
        Player currentPlayer = Player.getCurrentPlayer();
        // Before a current player exists the header text is left unchanged.
        if (currentPlayer == null || achievementsAdapter == null) {
            return;
        }

        scoreText.setText(NumberFormat.getInstance().format(currentPlayer.getScore()));
        // Rank is hidden for the anonymous profile and for players not shown on the leaderboard.
        if (appTokenStats || !currentPlayer.isVisibleOnLeaderboard()) {
            rankText.setText("-");
        } else {
            rankText.setText(NumberFormat.getInstance().format(currentPlayer.getRank()));
        }

        // Stats come from whichever cursors the adapter has received so far, so they fill in as
        // each load finishes.
        ExpandableAchievementsAdapter.Stats stats = achievementsAdapter.getStats();
        achievementsText.setText(stats.getAchievementsStats());
        categoriesText.setText(stats.getCategoriesStats());
    }

    private void showLoginButton() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return AuthenticationHelper.isAuthenticated();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                final boolean isLoggedIn = result != null && result;
                // Stored before the view check so isLoggedIn() reflects the result even when the
                // view is gone.
                MyProgressFragment.this.isLoggedIn = isLoggedIn;

                View view = getView();
                if (view == null) {
                    return;
                }
                Button loginButton = (Button) view.findViewById(R.id.login_button);
                if (loginButton != null) {
                    loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
                }
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadCategories() {
        // restartLoader drops any previous loader with this id and queries again; the query itself
        // is built in onCreateLoader.
        getLoaderManager().restartLoader(R.id.cc_game_categories_loader, null, this);
    }

    private void loadAchievements() {
        getLoaderManager().restartLoader(R.id.cc_game_achievements_loader, null, this);
    }

    private void loadPlayerProgress() {
        getLoaderManager().restartLoader(R.id.cc_game_player_progress_loader, null, this);
    }

    private void loadRemotePlayerProgress() {
        // The oid for the remote fetch comes from OpenedEvent, while the local queries use
        // ActiveEventHelper.
        final String eventOid = new OpenedEvent().getOid();
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return Player.loadRemotePlayer(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A null result or a detached fragment leaves the screen and gameDisabled
                // unchanged.
                if (success == null || getActivity() == null) {
                    return;
                }
                // A false result marks the game disabled; that flag is saved and forces another
                // remote attempt on the next start.
                gameDisabled = !success;
                if (gameDisabled) {
                    showGameDisabledScreen();
                } else {
                    showProgress();
                }
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    final void showGameDisabledScreen() {
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.GONE);
        }
    }

    final void showProgress() {
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.GONE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.VISIBLE);
        }
        // Queries player progress again once the remote fetch succeeds.
        if (getLoaderManager() != null) {
            getLoaderManager().restartLoader(R.id.cc_game_player_progress_loader, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // With no active event, every query runs with an empty event oid.
        String[] eventOidParams = new String[] { event == null ? "" : event.getOid() };
        // Categories are sorted by position, achievements by uid and progress by achievement_uid.
        switch (id) {
            case R.id.cc_game_categories_loader:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("categories"),
                    new String[] { "uid", "name", "position" },
                    "event_oid = ?", eventOidParams, "position");
            case R.id.cc_game_achievements_loader:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("achievements"),
                    new String[] { "uid", "points", "name",
                        "category_uid", "position" },
                    "event_oid = ?", eventOidParams, "uid");
            case R.id.cc_game_player_progress_loader:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("player_progress"),
                    new String[] { "achievement_uid", "total", "completed" },
                    "event_oid = ?", eventOidParams, "achievement_uid");
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        if (achievementsAdapter == null || data == null) {
            return;
        }
        switch (loader.getId()) {
            case R.id.cc_game_categories_loader:
                achievementsAdapter.setCategoriesCursor(data);
                // The first group auto-expands only on a fresh show with at least one category.
                if (listState == null && data != null && data.getCount() > 0) {
                    achievementsList.expandGroup(0);
                }
                break;
            case R.id.cc_game_achievements_loader:
                achievementsAdapter.setAchievementsCursor(data);
                break;
            case R.id.cc_game_player_progress_loader:
                achievementsAdapter.setPlayerProgressCursor(data);
                break;
        }

        // The header is refreshed after every one of the three loads, not just the last.
        showProfile();

        // listState is never cleared, so each finished load reapplies the saved expansion and
        // scroll offset.
        if (listState != null) {
            achievementsList.onRestoreInstanceState(listState);
            achievementsList.setSelectionFromTop(listPosition, itemPosition);
        }
        // Passing -1 matches no group, so the current expansion state is measured as it is.
        setListViewHeight(achievementsList, -1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
