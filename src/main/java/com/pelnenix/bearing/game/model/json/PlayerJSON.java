/*
 * Works with the players endpoint in a mode chosen by the constructor. It can wrap JSON it is
 * given, request a player by uuid, post a body, post an empty body, PUT the visibility and opt-out
 * flags, or post a create request built from a Player. Every constructor except the one taking
 * only a JSONObject blocks on the network. save then stores the response's "player" object,
 * replacing the event's player row. If the player has a uuid and a progress array, save also
 * replaces the event's progress rows.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerJSON extends JSONRequester {

    private static final String TAG = "PlayerJSON";

    /**
     * HEADERS is shared by every instance built with it; no-cache asks for a fresh response
     * instead of a cached one.
     */
    public static final Map<String,String> HEADERS = new HashMap<String, String>();

    static {
        HEADERS.put("Cache-Control", "no-cache");
    }

    private JSONObject json;
    private String eventOid;
    private String playerUUID;

    /**
     * Makes no request; eventOid and playerUUID stay null, and save works only on the given JSON.
     */
    public PlayerJSON(JSONObject json) {
        this.json = json;
    }

    public PlayerJSON(Map<String,String> headers, String eventOid, String playerUUID) {
        super(headers);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.json = requestJson();
    }

    /**
     * playerUUID is not set, so the body goes to the players collection URL.
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, JSONObject json) {
        super(headers);
        this.eventOid = eventOid;
        this.json = requestJson(json);
    }

    public PlayerJSON(String eventOid) {
        super(HEADERS);
        this.eventOid = eventOid;
        json = requestJson(new JSONObject());
    }

    /**
     * Sends a PUT to players/{uuid} carrying only player_visible and game_opt_out under "player".
     */
    public PlayerJSON(
        Map<String,String> headers,
        String eventOid,
        String playerUUID,
        boolean playerVisible,
        boolean gameOptOut)
        throws JSONException {

        super(headers);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.json = requestJson(
            buildUpdateRequest(playerVisible, gameOptOut), Request.Method.PUT);
    }

    JSONObject buildUpdateRequest(boolean playerVisible, boolean gameOptOut)
        throws JSONException {

        JSONObject request = new JSONObject();
        JSONObject playerJson = new JSONObject();
        playerJson.put("player_visible", playerVisible);
        playerJson.put("game_opt_out", gameOptOut);
        request.put("player", playerJson);
        return request;
    }

    /**
     * Posts a create request to the players collection, because this constructor never sets
     * playerUUID.
     */
    public PlayerJSON(Player player) throws JSONException {
        super(HEADERS);
        this.eventOid = player.getEventOid();
        this.json = requestJson(buildCreateRequest(player));
    }

    JSONObject buildCreateRequest(Player player) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject playerJson = new JSONObject();
        playerJson.put("uuid", player.getUUID());
        playerJson.put("game_opt_out", player.isOptedOut());
        playerJson.put("player_visible", player.isVisible());
        json.put("player", playerJson);
        return json;
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("players");
        // The uuid is added only when it is non-empty, so constructors that leave it null send to
        // the collection URL.
        if(!TextUtils.isEmpty(playerUUID)) {
            uriBuilder.appendPath(playerUUID);
        }
        return uriBuilder.toString();
    }

    /**
     * Throws IllegalArgumentException when the request produced no response.
     */
    public boolean save(ContentResolver resolver) {
        if(json == null || resolver == null) {
            throw new IllegalArgumentException();
        }

        try {
            if(json.has("player")) {
                JSONObject playerJson = json.getJSONObject("player");
                // The event oid from the response, not the field, controls which rows are deleted;
                // if it is missing, getString throws and save returns false before anything is
                // changed.
                String eventOid = playerJson.getString("event_oid");
                ContentValues values = Player.parse(playerJson);
                // Every player row for the event is deleted before the insert, so this path leaves
                // one player row per event.
                resolver.delete(
                        GameContentProvider.getUri("player"),
                        "event_oid = ?",
                        new String[] { eventOid });
                resolver.insert(GameContentProvider.getUri("player"), values);

                // isNull is checked first because org.json's getString turns a JSON null into the
                // text "null", which would pass the empty check below.
                String playerUUID = playerJson.isNull("uuid") ? null : playerJson.getString("uuid");

                // The player row is already inserted at this point, but save returns true only
                // when the uuid is non-empty.
                if(!StringUtility.isNullOrEmpty(playerUUID)) {
                    if(playerJson.has("progress")) {
                        try {
                            JSONArray progressJson = playerJson.getJSONArray("progress");
                            // The delete is limited by event only, so progress rows for other
                            // players of the same event are removed too.
                            resolver.delete(
                                GameContentProvider.getUri("player_progress"),
                                "event_oid = ?",
                                new String[] { eventOid });

                            // A progress array of 3 items gives 3 ContentValues, each carrying
                            // this event oid and player uuid together with the item's own
                            // achievement, trigger, total and completed values.
                            int progressLen = progressJson.length();
                            ContentValues[] progressValues = new ContentValues[progressLen];
                            for(int i = 0; i < progressLen; i++) {
                                JSONObject progressItem = progressJson.getJSONObject(i);
                                progressValues[i] = PlayerProgress.parse(
                                    eventOid,
                                    playerUUID,
                                    progressItem);
                            }
                            resolver.bulkInsert(
                                GameContentProvider.getUri("player_progress"),
                                progressValues);
                        } catch(SQLiteException e) {
                            // Progress errors are caught here, so the player save still returns
                            // true even if storing progress fails partway.
                            CCLogger.error(
                                    TAG, "save",
                                    "There was an error saving the player progress.", e);
                        } catch(JSONException e) {
                            CCLogger.warn(
                                TAG, "save",
                                "Unable to save player progress - " + e.getMessage());
                        }
                    }
                    return true;
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(
                TAG,
                "save",
                "Unable to save the player progress." + e.getMessage());
        }
        return false;
    }
}
