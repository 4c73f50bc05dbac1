/*
 * Requests the game leaderboard with the current player's access token. Callers must get an
 * instance from getLeaderboardJSON and then call requestJson; the private constructor makes no
 * request.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardJSON extends JSONRequester {

    public static final Map<String, String> HEADERS = new HashMap<String, String>();

    private LeaderboardJSON() {
        super(HEADERS);
    }

    /**
     * Returns null when there is no current player for the event. The token is written into the
     * static HEADERS map that every instance sends.
     */
    public static LeaderboardJSON getLeaderboardJSON(ContentResolver resolver, String eventId) {
        if(!setAccessTokenHeader(resolver, eventId, HEADERS)) {
            return null;
        }
        return new LeaderboardJSON();
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("leaderboard");
        return uriBuilder.toString();
    }

}
