package com.pelnenix.bearing.game.model;

import org.json.JSONObject;

/**
 * The current player as the leaderboard shows it ("me": a leaderboard player, and whether it is visible there).
 */
public class Me extends LeaderboardPlayer {

    public Me(JSONObject json) {
        super(json);
    }

    public static Me loadForLeaderboard(JSONObject me) {
        return new Me(me);
    }

    public boolean isVisible() {
        return json.optBoolean("visible", false);
    }

    /**
     * @return whether the player is among the top 10 that the leaderboard lists
     */
    public boolean isInTop10() {
        int rank = getRank();
        return isVisible() && rank >= 1 && rank <= 10;
    }
}
