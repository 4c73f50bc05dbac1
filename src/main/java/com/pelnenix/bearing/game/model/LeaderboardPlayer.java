/*
 * Wraps one leaderboard player's JSON object and reads each field only when its getter is called.
 */
package com.pelnenix.bearing.game.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player of the leaderboard (oid, name, avatar_url, rank, score).
 */
public class LeaderboardPlayer {
    protected final JSONObject json;

    public LeaderboardPlayer(JSONObject json) {
        this.json = json;
    }

    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray players) throws JSONException {
        // getJSONObject throws JSONException if any element is not an object, so one bad element
        // fails the whole list.
        List<LeaderboardPlayer> result = new ArrayList<LeaderboardPlayer>(players.length());
        for (int i = 0; i < players.length(); i++) {
            result.add(new LeaderboardPlayer(players.getJSONObject(i)));
        }
        return result;
    }

    public String getOid() {
        return getString("oid");
    }

    public String getName() {
        return getString("name");
    }

    public String getAvatarUrl() {
        return getString("avatar_url");
    }

    /**
     * @return the rank, -1 if the player has none
     */
    public int getRank() {
        // isNull is true for a missing key as well as for JSON null, so both give -1; a value that
        // is not a number also falls back to -1.
        return json.isNull("rank") ? -1 : json.optInt("rank", -1);
    }

    public int getScore() {
        return json.optInt("score", 0);
    }

    private String getString(String name) {
        // A missing or null field gives null; any other value comes back as a string, e.g. the
        // number 42 as "42".
        return json.isNull(name) ? null : json.optString(name);
    }
}
