/*
 * Gives activities resources themed for the selected event or the app, and passes the user's game
 * actions to the game service. Actions raised outside an activity travel as a local broadcast that
 * each started activity receives through its receiver, which calls registerPlayerAction; the same
 * receiver shows awarded achievements as a snackbar. The receiver exists only between onStart and
 * onStop, so a broadcast sent while no such activity is started is not received.
 * registerPlayerAction checks the feature flags on the calling thread, then loads the player and
 * queues the work on a background pool.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.ThemeContext;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.game.widget.AchievementSnackbarBuilder;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * Root of the app's activities. It gives them their themed resources (the open event's theme, or the app's),
 * records the user's actions for the event game ({@link #registerPlayerAction}) and shows the achievements the
 * game awards while the activity is in front.
 */
public abstract class BaseGameActivity extends AppCompatActivity {

    private static final String TAG = BaseGameActivity.class.getSimpleName();
    private static final String ACTION_PLAYER_ACTION = "com.pelnenix.game.playerAction";
    private static final String ACTION_ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";
    /**
     * The app's theme context is shared by every activity and used whenever no event oid applies.
     */
    private static final ThemeContext APP_THEME_CONTEXT = new ThemeContext();

    private ResourceProxy resourceProxy;
    private String resourceProxyEventOid;
    private DBContext.DBContextType resourceProxyType;
    private BroadcastReceiver gameReceiver;

    /**
     * Records a game action from outside an activity: the activity in front registers it.
     */
    public static void triggerPlayerActionViaBroadcast(PlayerAction.TriggerName triggerName) {
        Intent intent = new Intent(ACTION_PLAYER_ACTION);
        // The cast picks the Parcelable overload of putExtra, which the receiver reads back with
        // getParcelableExtra.
        intent.putExtra("trigger_name", (Parcelable) triggerName);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * @return the resources themed for the context: the selected event's theme for EVENT, the app's otherwise
     */
    public Resources getResources(DBContext.DBContextType dbContextType) {
        // Any context other than EVENT themes with the app context, even when an event is
        // selected.
        String eventOid = dbContextType == DBContext.DBContextType.EVENT ? Event.getSelectedEventOid() : null;
        // The proxy is rebuilt only when the context type or the selected event changed since the
        // last call; e.g. when the selected event switches from one oid to another between two
        // EVENT calls, a new proxy with the new event's theme is built, while repeated calls with
        // the same event reuse the old one.
        if (resourceProxy == null || resourceProxyType != dbContextType || !TextUtils.equals(resourceProxyEventOid, eventOid)) {
            ThemeContext themeContext = eventOid != null ? ApplicationDelegate.getEventThemeContext(eventOid) : APP_THEME_CONTEXT;
            resourceProxy = new ResourceProxy(this, super.getResources(), themeContext);
            resourceProxyType = dbContextType;
            resourceProxyEventOid = eventOid;
        }
        return resourceProxy;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerGameReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field lets the next onStart register a fresh receiver, since
        // registerGameReceiver does nothing while one is set.
        if (gameReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gameReceiver);
            gameReceiver = null;
        }
    }

    /**
     * @return the oid of the event open in the app, null in the event directory
     */
    protected String getSelectedEventOidString() {
        return Event.getSelectedEventOid();
    }

    /**
     * Records that the user did something the event game rewards. The game service then updates the player's
     * progress and awards the achievements it completes.
     */
    public void registerPlayerAction(final PlayerAction.TriggerName triggerName) {
        final String eventOid = getSelectedEventOidString();
        // Nothing is recorded for a null trigger, when no event is selected, or when the game is
        // off for the app or for the event.
        if (triggerName == null || TextUtils.isEmpty(eventOid) || !ApplicationSettings.isFeatureEnabled("game")
                || !Event.isFeatureEnabled(Event.Feature.GAME)) {
            return;
        }
        // The application context is captured instead of the activity, so the background task does
        // not hold the activity.
        final Context context = getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Player player = Player.loadCurrentPlayer(context.getContentResolver(), eventOid);
                // Nothing is sent for a missing player or one who opted out; Boolean.TRUE.equals
                // counts a null opt-out value as not opted out.
                if (player == null || Boolean.TRUE.equals(player.isOptedOut())) {
                    return;
                }
                try {
                    PlayerAction playerAction = new PlayerAction(new PlayerAction.Trigger(triggerName));
                    Intent intent = new Intent();
                    intent.putExtra("event_oid", eventOid);
                    intent.putExtra("player_uuid", player.getUUID());
                    intent.putExtra("player_access_token", player.getAccessToken());
                    intent.putExtra("player_action", playerAction.toString());
                    GameService.enqueueWork(context, intent);
                } catch (JSONException e) {
                    // Building the action can throw JSONException; the action is then logged and
                    // dropped.
                    CCLogger.error(TAG, "registerPlayerAction", "Unable to build the player action", e);
                }
            }
        });
    }

    private void registerGameReceiver() {
        if (gameReceiver != null) {
            return;
        }
        gameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_PLAYER_ACTION.equals(intent.getAction())) {
                    // A broadcast trigger goes through registerPlayerAction on this activity, so
                    // the same feature and player checks apply.
                    registerPlayerAction((PlayerAction.TriggerName) intent.getParcelableExtra("trigger_name"));
                } else if (ACTION_ACHIEVEMENT_AWARDED.equals(intent.getAction())) {
                    Achievement achievement = intent.getParcelableExtra("achievements");
                    View content = findViewById(android.R.id.content);
                    // The snackbar needs the activity's content view; a missing achievement or
                    // view skips it.
                    if (achievement != null && content != null) {
                        new AchievementSnackbarBuilder(achievement).show(content);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PLAYER_ACTION);
        filter.addAction(ACTION_ACHIEVEMENT_AWARDED);
        LocalBroadcastManager.getInstance(this).registerReceiver(gameReceiver, filter);
    }
}
