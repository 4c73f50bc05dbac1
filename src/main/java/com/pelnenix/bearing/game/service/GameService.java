/*
 * Runs queued background work that records one player action, advances that player's achievement
 * progress, announces any achievement it completes and then uploads stored actions. onHandleWork
 * reads the event, player, token and action JSON from the intent and passes them to
 * processPlayerAction. That method saves the action, updates progress and, for each achievement
 * finished by the action, calls sendAwardedAchievementBroadcast, whose result feeds updateScore.
 * Finally, when an access token is present, it hands off to PlayerActions to post every stored
 * action for the event and player.
 */
package com.pelnenix.bearing.game.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;

public class GameService extends JobIntentService {

    private static final String TAG = "GameService";

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService groups work by this job id, so every call for this service passes the
        // same resource id.
        enqueueWork(context, GameService.class, R.id.game_service_job, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String eventOid = intent.getStringExtra("event_oid");
        final String playerUUID = intent.getStringExtra("player_uuid");
        final String playerAccessToken = intent.getStringExtra("player_access_token");
        final String playerAction = intent.getStringExtra("player_action");

        // An event and a player are both required; the action JSON and the token may be empty, and
        // each is handled separately below.
        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(playerUUID)) {
            return;
        }

        try {
            processPlayerAction(eventOid, playerUUID, playerAccessToken, playerAction);
        } catch (JSONException exception) {
            CCLogger.warn(TAG, "onHandleWork", "Unable to save progress - " + exception.getMessage());
        } catch (IllegalArgumentException exception) {
            CCLogger.error(TAG, "onHandleWork", "Failed to save progress.", exception);
        }
    }

    private void processPlayerAction(String eventOid, String playerUUID, String playerAccessToken, String playerActionJson) throws JSONException {
        // An empty action skips recording, but stored actions are still posted below if a token is
        // present.
        if (!TextUtils.isEmpty(playerActionJson)) {
            try {
                final PlayerAction playerAction = new PlayerAction(playerActionJson, eventOid, playerUUID);
                // Enum.valueOf throws IllegalArgumentException for a trigger name that is not a
                // TriggerName constant, which the catch below logs.
                final List<PlayerProgress> playerProgressUpdateList = PlayerProgress.loadUncompletedProgress(getContentResolver(), eventOid, playerUUID, PlayerAction.TriggerName.valueOf(playerAction.getString("trigger_name")));

                // The && short-circuits, so the action is saved only when some uncompleted
                // progress matches its trigger, and progress is updated only if that save
                // succeeds.
                if (playerProgressUpdateList.size() > 0 && playerAction.save(getContentResolver())) {
                    final PlayerProgress playerProgress = new PlayerProgress();
                    playerProgress.update(getContentResolver(), playerAction);

                    for (PlayerProgress progress : playerProgressUpdateList) {
                        // The list holds counts read before update was called, so an entry one
                        // below its total, for example 4 of 5, is treated as finished by this
                        // action and its achievement is awarded.
                        if (progress.getCompleted() == progress.getTotal() - 1) {
                            String achievementUid = progress.getAchievementUid();
                            updateScore(eventOid, sendAwardedAchievementBroadcast(eventOid, achievementUid));
                        }
                    }
                }
            } catch (IllegalArgumentException exception) {
                CCLogger.error(TAG, "processPlayerAction", "Failed to process player action for player = " + playerUUID + " and action = " + playerActionJson, exception);
            }
        }

        // Runs whether or not the action above was recorded, so earlier stored actions are still
        // uploaded.
        if (!TextUtils.isEmpty(playerAccessToken)) {
            final PlayerActions playerActions = new PlayerActions(eventOid, playerUUID, playerAccessToken);
            playerActions.processStoredPlayerActions();
        }
    }

    /**
     * Adds the awarded achievement's points to the event's current player; a null achievement,
     * from a failed load, adds nothing.
     */
    private void updateScore(String eventOid, Achievement achievement) {
        if (achievement == null) {
            return;
        }

        final Player player = Player.loadCurrentPlayer(getContentResolver(), eventOid);
        if (player != null) {
            player.updateScore(getContentResolver(), achievement.getPoints());
            // the screens showing the player's score reload it
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        }
    }

    /**
     * Loads the achievement, sends it to local listeners and returns it so updateScore can add its
     * points; the broadcast goes out before the score changes.
     */
    private Achievement sendAwardedAchievementBroadcast(String eventOid, String achievementUid) {
        Achievement achievement = Achievement.load(getContentResolver(), eventOid, achievementUid);
        if (achievement == null) {
            return null;
        }

        Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
        intent.putExtra("achievements", achievement);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        return achievement;
    }

}
