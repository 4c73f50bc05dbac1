/*
 * Shows the active event's leaderboard. The JSON is fetched off the main thread unless a copy is
 * already held, parsed into the players and the current user, and bound to a list adapter. The raw
 * JSON and the disabled flag survive recreation through the saved-state bundle. A local broadcast
 * receiver, registered from start to stop, drops the cached JSON and reloads on user-updated or
 * network-changed broadcasts. One of five view states decides which of the progress bar, the list
 * and the empty-state view is visible.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.model.json.LeaderboardJSON;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseGameFragment
{
    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Resolved once, when the class loads, from the application context; the pager reads it as the
     * tab title.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources()
            .getString(R.string.game_leaderboard_title);

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    private BroadcastReceiver receiver;

    private View emptyStateView;

    /**
     * Cached server response. Null means nothing usable is held, so the next load fetches from the
     * server; the same text is kept across recreation.
     */
    JSONObject leaderboardJSON;

    /**
     * When true, the disabled empty state wins over every other state in populateTop10List; here
     * it is only read back from the saved bundle.
     */
    Boolean gameDisabled = false;

    private Animation in;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs only on recreation: restores the flag and any cached JSON, so the list can be shown
        // again without a network call.
        if (savedInstanceState != null)
        {
            gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);

            final String leaderboardJSONString = savedInstanceState.getString("leaderboardJSON");
            if (!TextUtils.isEmpty(leaderboardJSONString))
            {
                try
                {
                    leaderboardJSON = new JSONObject(leaderboardJSONString);
                }
                catch (JSONException e)
                {
                    // A parse failure leaves leaderboardJSON null, so loadLeaderboard falls back
                    // to fetching from the server.
                    CCLogger
                            .warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // Created once per fragment and registered and unregistered around start and stop; any
        // matching broadcast clears the cache and forces a refetch.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                refreshLeaderboard();
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        progressBar = (ProgressBar) view.findViewById(R.id.leaderboard_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.leaderboard_view);
        emptyStateView = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ElevationUtility.setToolbarElevation(getActivity(), false);

        // Reloads on every start; with a cached JSON this only repopulates the list, without a
        // network call.
        loadLeaderboard();

        registerReceiver(receiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        ElevationUtility.setToolbarElevation(getActivity(), true);

        // Pairs with the registration in onStart, so broadcasts no longer trigger reloads while
        // the fragment is stopped.
        if (null != receiver)
        {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("gameDisabled", gameDisabled);

        // Stored as text because a Bundle can't hold a JSONObject directly; onCreate parses it
        // back.
        if (leaderboardJSON != null)
        {
            outState.putString("leaderboardJSON", leaderboardJSON.toString());
        }
    }

    @Override
    String getTitle()
    {
        return TITLE;
    }

    public void refreshLeaderboard()
    {
        // Clearing the cache first is what makes loadLeaderboard go to the server instead of
        // reusing the held response.
        leaderboardJSON = null;

        loadLeaderboard();
    }

    /**
     * Each value maps to one visible area: the progress bar, the list, or the shared empty-state
     * view filled with different content.
     */
    enum ViewType
    {
        LOADING,
        VIEW_LEADERBOARD,
        OFFLINE_EMPTY_STATE,
        GAME_DISABLED_EMPTY_STATE,
        LOG_IN_REQUIRED_EMPTY_STATE
    }

    final void showContent(final ViewType toShow)
    {
        // Called from async callbacks, so it can run after the view is gone or before
        // onViewCreated; it then does nothing.
        if (getView() == null || progressBar == null || recyclerView == null
                || emptyStateView == null)
        {
            return;
        }

        progressBar.setVisibility((toShow == ViewType.LOADING) ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(
                (toShow == ViewType.VIEW_LEADERBOARD) ? View.VISIBLE : View.GONE);
        // Hidden first and reshown only by the three empty-state cases, so switching to loading or
        // to the list always clears an earlier empty message.
        emptyStateView.setVisibility(View.GONE);
        switch (toShow)
        {
            case VIEW_LEADERBOARD:
                break;
            case LOADING:
                break;
            case OFFLINE_EMPTY_STATE:
            {
                final EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(
                        emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.leaderboard_offline_icon);
                emptyListViewHolder
                        .setDescriptionText(getString(R.string.leaderboard_offline_message));
                emptyStateView.setVisibility(View.VISIBLE);
            }
            break;
            case LOG_IN_REQUIRED_EMPTY_STATE:
            {
                final EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(
                        emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.ic_leaderboard_login_prompt);
                emptyListViewHolder.setTitleText(getString(R.string.game_login_prompt_header));
                emptyListViewHolder.setDescriptionText(getString(R.string.game_login_prompt_message));
                emptyListViewHolder.setActionButtonText(getString(R.string.game_login_prompt_button));
                // The button only acts when the view's context is a GuideActivity; otherwise the
                // click does nothing.
                emptyListViewHolder.setActionButtonOnClickListener(v ->
                {
                    if (v.getContext() instanceof GuideActivity)
                    {
                        final GuideActivity activity = (GuideActivity) v.getContext();
                        activity.logIn();
                    }
                });
                emptyStateView.setVisibility(View.VISIBLE);
            }
            break;
            case GAME_DISABLED_EMPTY_STATE:
            {
                final EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(
                        emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.sad_icon);
                emptyListViewHolder
                        .setDescriptionText(getString(R.string.game_disabled));
                emptyStateView.setVisibility(View.VISIBLE);
            }
            break;
            default:
                break;
        }
    }

    private void loadLeaderboard()
    {
        // Without an active event there is nothing to load, and the current views are left as they
        // are.
        final Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        final String eventOid = activeEvent != null ? activeEvent.getOid() : null;
        if (eventOid == null)
        {
            return;
        }

        // If we already have the JSON for the leaderboard call populateTop10List().
        if (leaderboardJSON != null)
        {
            populateTop10List();
        }
        else
        {
            // Load the leaderboard JSON in the background then call populateTop10List().
            new AsyncTask<String, Void, JSONObject>()
            {
                @Override
                protected JSONObject doInBackground(final String... params)
                {
                    // A null request and a null response both come back as null, which
                    // onPostExecute treats as offline.
                    final LeaderboardJSON request = LeaderboardJSON.getLeaderboardJSON(ApplicationDelegate.getContext().getContentResolver(), params[0]);
                    return request != null ? request.requestJson() : null;
                }

                @Override
                protected void onPostExecute(final JSONObject leaderboardJSONObject)
                {
                    // A null result is stored too, so the next start tries the server again.
                    leaderboardJSON = leaderboardJSONObject;

                    // The offline state here bypasses the disabled and log-in checks in
                    // populateTop10List.
                    if (leaderboardJSON == null)
                    {
                        CCLogger.error(TAG, "doInBackground",
                                "Unable to load leaderboard from the server, will show the offline empty state and keep trying.");
                        showContent(ViewType.OFFLINE_EMPTY_STATE);

                        return;
                    }

                    populateTop10List();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
        }
    }

    /**
     * Shows the leaderboard from the loaded JSON, or the matching empty state.
     */
    final void populateTop10List()
    {

        // Does nothing when the view is gone, for example when a result arrives after the page was
        // destroyed; the cached JSON remains for the next start.
        if (getView() == null)
        {
            return;
        }

        // Checked in priority order: disabled; then log-in required, when the privacy feature flag
        // is on and the user isn't authenticated; then missing data; then the list.
        if (gameDisabled)
        {
            showContent(ViewType.GAME_DISABLED_EMPTY_STATE);
        }
        else if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")
                && !AuthenticationHelper.isAuthenticated())
        {
            showContent(ViewType.LOG_IN_REQUIRED_EMPTY_STATE);
        }
        else if (leaderboardJSON == null)
        {
            showContent(ViewType.OFFLINE_EMPTY_STATE);
        }
        else
        {
            try
            {
                // Expects a players array and a me object; if either is missing, a JSONException
                // is thrown and the offline state is shown instead.
                final List<LeaderboardPlayer> playerList = LeaderboardPlayer
                        .loadForLeaderboard(leaderboardJSON.getJSONArray("players"));

                final Me me = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));

                if (recyclerView != null)
                {
                    showContent(ViewType.VIEW_LEADERBOARD);

                    final LeaderboardAdapter adapter = new LeaderboardAdapter(playerList, me);

                    // A new layout manager and adapter are set on every populate, replacing any
                    // list from an earlier load.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (in == null)
                    {
                        in = new AlphaAnimation(0, 1);
                        in.setDuration(500);
                    }

                    // Fades the list in over 500 ms each time it is filled; the animation object
                    // is created once and reused.
                    recyclerView.startAnimation(in);
                }
            }
            catch (final JSONException e)
            {
                CCLogger
                        .error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, e);

                showContent(ViewType.OFFLINE_EMPTY_STATE);
            }
        }
    }

    /**
     * Only these two local broadcast actions trigger refreshLeaderboard; registration goes through
     * the app-wide LocalBroadcastManager, the same instance onStop unregisters from.
     */
    private void registerReceiver(final BroadcastReceiver receiver)
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.networkChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(receiver, intentFilter);
    }

}
