/*
 * Downloads the game settings JSON from a caller-given URL when constructed, and save then copies
 * it into local storage through the content provider. The constructor that takes a URL blocks the
 * calling thread on the network request, so the object must be built off the main thread and then
 * saved. For the event named in the downloaded game info, save replaces the stored game info,
 * achievements, categories and rule actions. isDownloaded checks whether any game info row exists
 * for an event.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.RuleAction;

import org.json.JSONException;
import org.json.JSONObject;

public class GameJSON extends JSONRequester {

    private JSONObject json;
    private String gameSettingsUrl;

    public GameJSON() {}

    /**
     * The request runs right away; json stays null when the URL is empty, the network is down or
     * the request fails, and a later save then throws.
     */
    public GameJSON(String gameSettingsUrl) {
        this.gameSettingsUrl = gameSettingsUrl;
        this.json = requestJson();
    }

    @Override
    public String getUrl() {
        return gameSettingsUrl;
    }

    /**
     * Throws IllegalArgumentException when there is no downloaded JSON, which includes anything
     * built with the no-argument constructor.
     */
    public boolean save(ContentResolver resolver) {
        if (json == null || resolver == null) {
            throw new IllegalArgumentException();
        }
        return saveGameInfo(resolver);
    }

    /**
     * The event oid comes from the parsed game info, not from the caller. Each table is cleared
     * for that event before it is inserted, so downloading again replaces rows instead of adding
     * duplicates. A section missing from the JSON leaves its stored rows as they were. The result
     * is true only when a "game" object exists and nothing throws.
     */
    private boolean saveGameInfo(ContentResolver resolver) {
        try {
            if(json.has("game")) {
                JSONObject gameInfoObj = json.getJSONObject("game");
                ContentValues gameInfoValues = GameInfo.parse(gameInfoObj);
                String eventOid = gameInfoValues.getAsString("event_oid");
                String[] selectionArgs = new String[] { eventOid };
                resolver.delete(
                    GameContentProvider.getUri("game_info"),
                    "event_oid = ?",
                    selectionArgs);
                resolver.insert(
                    GameContentProvider.getUri("game_info"),
                    gameInfoValues);

                // Optional sections are parsed before their old rows are deleted, so a parse error
                // stops the work before that table's delete.
                if(gameInfoObj.has("achievements")) {
                    ContentValues[] achievementValues = Achievement.parse(
                        eventOid,
                        gameInfoObj.getJSONArray("achievements"));
                    resolver.delete(
                        GameContentProvider.getUri("achievements"),
                        "event_oid = ?",
                        selectionArgs);
                    resolver.bulkInsert(
                        GameContentProvider.getUri("achievements"),
                        achievementValues);
                }

                if(gameInfoObj.has("categories")) {
                    ContentValues[] categoryValues = Category.parse(
                        eventOid,
                        gameInfoObj.getJSONArray("categories"));
                    resolver.delete(
                        GameContentProvider.getUri("categories"),
                        "event_oid = ?",
                        selectionArgs);
                    resolver.bulkInsert(
                        GameContentProvider.getUri("categories"),
                        categoryValues);
                }

                // These rule actions are what PlayerProgress.save reads to build a new player's
                // starting progress rows.
                if(gameInfoObj.has("rule_actions")) {
                    ContentValues[] ruleValues = RuleAction.parse(
                        eventOid,
                        gameInfoObj.getJSONArray("rule_actions"));
                    resolver.delete(
                        GameContentProvider.getUri("rule_actions"),
                        "event_oid = ?",
                        selectionArgs);
                    resolver.bulkInsert(
                        GameContentProvider.getUri("rule_actions"),
                        ruleValues);
                }
                return true;
            }
        } catch (JSONException e) {}

        return false;
    }


    /**
     * Only the game_info table is checked; a null cursor counts as not downloaded.
     */
    public boolean isDownloaded(String eventOid, ContentResolver resolver) {
        Cursor cursor = resolver.query(
            GameContentProvider.getUri("game_info"),
            null,
            "event_oid = ?",
            new String[] { eventOid },
            null);

        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
