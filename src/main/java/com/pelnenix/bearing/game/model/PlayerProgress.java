package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player progress data model object.
 */
public class PlayerProgress {
    public static final String TAG = "PlayerProgress";
    private ValueStore values = new ValueStore();

    /**
     * Default constructor
     */
    public PlayerProgress() {}

    /**
     * Constructor used with values from a cursor
     *
     * @param cursorValues
     */
    public PlayerProgress(ContentValues cursorValues) {
        values.setValues(cursorValues);
    }

    /**
     * Parses and returns the {@link ContentValues} for a given JSON object.
     *
     * @param eventOid The local event id
     * @param playerUuid The player uuid
     * @param progressJson the json object of progress data
     *
     * @return {@link ContentValues} The parsed values.
     */
    public static ContentValues parse(String eventOid, String playerUuid, JSONObject progressJson)
        throws JSONException {

        ContentValues values = new ContentValues(6);
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUuid);
        // Missing or JSON-null uid and trigger fields are stored as NULL. Checking isNull first
        // keeps getString from turning a JSON null into the text "null". total and completed are
        // required: getInt throws JSONException when either is absent or not numeric.
        values.put("achievement_uid",
            progressJson.isNull("achievement_uid") ?
                null : progressJson.getString("achievement_uid"));
        values.put("trigger_name",
            progressJson.isNull("trigger_name") ?
                null : progressJson.getString("trigger_name"));
        values.put("total", progressJson.getInt("total"));
        values.put("completed", progressJson.getInt("completed"));

        return values;
    }

    /**
     * Loads the player progress models for a given event, player and action trigger name
     * that has uncompleted actions.
     *
     * @param resolver The content resolver used retrieve the progress data
     * @param eventOid The event id
     * @param playerUuid The player uuid
     * @param triggerName The trigger name of the action
     *
     * @return A list of player progress models that are uncompleted
     */
    public static List<PlayerProgress> loadUncompletedProgress(ContentResolver resolver,
        String eventOid, String playerUuid, PlayerAction.TriggerName triggerName) {

        // Only rows with completed < total come back, so finished progress is never returned. The
        // trigger is matched by the enum constant's name, which must equal the stored trigger_name
        // text.
        Cursor cursor = resolver.query(
            GameContentProvider.getUri("player_progress"),
            new String[] {
                "achievement_uid",
                "trigger_name",
                "completed",
                "total"
            },
            "event_oid = ? and "
                + "player_uuid = ? and "
                + "trigger_name = ? and "
                + "completed < total",
            new String[] { eventOid, playerUuid, triggerName.name() },
            null);

        List<PlayerProgress> progressList = new ArrayList<PlayerProgress>();
        try {
            // A null or empty cursor yields an empty list, never null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The cursor holds only four columns, so the event and player ids come from
                    // the arguments. This gives each model the same six keys that parse produces.
                    ContentValues values = new ContentValues(6);
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUuid);
                    DatabaseUtils.cursorStringToContentValues(
                        cursor, "achievement_uid", values);
                    DatabaseUtils.cursorStringToContentValues(
                        cursor, "trigger_name", values);
                    DatabaseUtils.cursorIntToContentValues(
                        cursor, "completed", values);
                    DatabaseUtils.cursorIntToContentValues(
                        cursor, "total", values);
                    progressList.add(new PlayerProgress(values));
                } while (cursor != null && cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return progressList;
    }

    /**
     * Gets the achievement uid for the player progress model.
     *
     * @return String The associated achievement uid.
     */
    public String getAchievementUid() {
        return values.getAsString("achievement_uid");
    }

    /**
     * Get the value currently assigned to the number of times this action has
     * completed so far.
     *
     * @return The number the action has been completed so far
     */
    public int getCompleted() {
        return values.getAsInteger("completed");
    }

    /**
     * Get the value currently assigned to the number of times this action must be
     * completed before we consider it completed at the player level.
     *
     * @return The total number of times this action must be completed.
     */
    public int getTotal() {
        return values.getAsInteger("total");
    }

    /**
     * Updates the progress for this player and trigger.
     *
     * @param resolver The {@link ContentResolver} to perform the query.
     * @param action The {@link PlayerAction}
     */
    public void update(ContentResolver resolver, PlayerAction action){
        // Adds one to completed on every unfinished row for this action's trigger, event and
        // player. Example: a row at completed 2, total 3 becomes 3, then no longer matches
        // completed < total and is skipped by later calls.
        try {
            String triggerName = action.getString("trigger_name");
            String eventOid = action.getEventOid();
            String playerUUID = action.getPlayerUUID();
            // Argument order must follow the where clause: trigger, event, player.
            String[] selectionArgs = {triggerName, eventOid, playerUUID};
            String where =
                "trigger_name = ? AND "
                + "event_oid = ? AND "
                + "player_uuid = ? AND "
                + "completed < total";

            Cursor cursor = null;
            try {
                cursor = resolver.query(GameContentProvider.getUpdateUri(
                    "player_progress"), null, where, selectionArgs, null);
                if(cursor != null && cursor.moveToFirst()) {
                    do {
                        int completed = cursor.getInt(cursor.getColumnIndex(
                            "completed"));
                        String achievementUid = cursor.getString(cursor.getColumnIndex(
                            "achievement_uid"));
                        // We'll add one complete to the player record
                        ContentValues values = new ContentValues(1);
                        values.put("completed", ++completed);

                        // Reuses the unfinished filter plus the achievement uid, so only the row
                        // just read changes. The uid argument must stay last to match the appended
                        // clause.
                        resolver.update(
                            GameContentProvider.getUpdateUri("player_progress"),
                            values,
                            where + " AND achievement_uid = ?",
                            new String[] {triggerName, eventOid, playerUUID, achievementUid});
                    } while (cursor.moveToNext());
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (JSONException e) {
            // If the action's trigger_name cannot be read, the problem is logged and no rows
            // change.
            CCLogger.warn(TAG, "update",
                "Unable to update player progress for action " + action + " - " + e.getMessage());
        }
    }

    /**
     * Saves a default player progress for a {@link Player}
     *
     * @param resolver The {@link ContentResolver} to use for the operation
     * @param player   The {@link Player} model object for which to build a default progress list
     */
    public boolean save(ContentResolver resolver, Player player) {
        // Only local players get default progress here; any other player returns false without a
        // query.
        if (!player.isLocal()) {
            return false;
        }

        boolean saved = false;

        // Both ids are written into every row, so either one being empty stops the save.
        if (TextUtils.isEmpty(player.getEventOid()) || TextUtils.isEmpty(player.getUUID())) {
            return saved;
        }

        Cursor cursor = null;

        try {
            cursor = resolver.query(GameContentProvider.getUri("rule_actions"),
                null,
                "event_oid = ?",
                new String[] { player.getEventOid() },
                null);

            if (cursor != null && cursor.moveToFirst()) {
                // One progress row per rule action of the event, so the array is sized to the
                // cursor count.
                ContentValues[] progress = new ContentValues[cursor.getCount()];
                int i = 0;
                do {
                    ContentValues values = new ContentValues(6);
                    DatabaseUtils.cursorStringToContentValues(cursor,
                        "event_oid",
                        values,
                        "event_oid");
                    DatabaseUtils.cursorStringToContentValues(cursor,
                        "achievement_uid",
                        values,
                        "achievement_uid");
                    DatabaseUtils.cursorStringToContentValues(cursor,
                        "trigger_name",
                        values,
                        "trigger_name");
                    // The rule's times column becomes total, and completed starts at 0. A rule
                    // with times 3 needs three matching actions to finish.
                    DatabaseUtils.cursorStringToContentValues(cursor,
                        "times",
                        values,
                        "total");
                    values.put("player_uuid", player.getUUID());
                    values.put("completed", 0);

                    progress[i++] = values;

                } while (cursor.moveToNext());

                int insertCount = resolver.bulkInsert(
                    GameContentProvider.getUri("player_progress"), progress);
                // True only if at least one row went in. An event with no rule actions returns
                // false without inserting.
                saved = insertCount > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return saved;
    }
}
