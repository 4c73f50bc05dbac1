/*
 * Sends a player's actions to players/{uuid}/actions. The public constructor posts the action
 * list, and the protected constructor sends a DELETE to the same URL. Both constructors set
 * playerUuid before they make the request, because getUrl reads it. The response is kept in json,
 * and wasRequestSuccessful reports whether one arrived.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a player's actions to the game service.
 */
public class PlayerActionJSON extends JSONRequester {
    private static final String TAG = "PlayerActionJSON";
    public static final Map<String, String> HEADERS;

    private String eventOid;
    private String playerUuid;
    protected JSONObject json;

    static {
        HEADERS = new HashMap<String, String>();
    }

    public PlayerActionJSON() {}

    public PlayerActionJSON(
        String eventOid,
        String playerUuid,
        List<PlayerAction> actions) {

        super(HEADERS);
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        // If buildRequest fails it returns null, and the request is then sent with a null body.
        json = requestJson(buildRequest(actions));
    }

    protected PlayerActionJSON(Map<String, String> headers, String eventOid, String playerUuid) {
        super(headers);
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        this.json = requestJson(Request.Method.DELETE);
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("players");
        uriBuilder.appendPath(playerUuid);
        uriBuilder.appendPath("actions");
        return uriBuilder.toString();
    }

    /**
     * Puts the actions under "player_actions" in list order.
     */
    JSONObject buildRequest(List<PlayerAction> actions) {
        try {
            JSONObject json = new JSONObject();
            JSONArray actionArr = new JSONArray();
            for(PlayerAction action : actions) {
                actionArr.put(action);
            }
            json.put("player_actions", actionArr);
            return json;
        } catch(JSONException e) {
            CCLogger.warn(TAG, "buildRequest", "Unable to build request - " + e.getMessage());
            return null;
        }
    }

    /**
     * True only when requestJson returned a response within its 30-second wait; a failed or
     * timed-out request leaves json null.
     */
    public boolean wasRequestSuccessful() {
        return json != null;
    }

    public boolean save(ContentResolver resolver) {
        return true;
    }
}
