package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64Encoder;

/**
 * Player
 * Represents either a registered or anonymous player
 */
public class Player {
    private static final String TAG = "Player";
    static private Player player;
    public static Object playerDBLock = new Object();

    protected ValueStore values = new ValueStore();
    
    /**
     * Construct a player using the provided ContentValues
     * that can be loaded into the local mobile store
     * @param values
     */
    public Player(ContentValues values) {
        this.values.setValues(values);
    }
    
    /**
     * Builds the column values for the local player table from a server player object. A null rank
     * becomes -1 and a null score becomes 0. The three flag keys are required: getBoolean throws
     * JSONException when one is missing.
     */
    public static ContentValues parse(JSONObject json) throws JSONException {
        SecurePlayer securePlayer = new SecurePlayer();
        ContentValues values = new ContentValues(8);

        values.put("event_oid", json.isNull("event_oid") ? null : json.getString("event_oid"));
        // The uuid and the anonymous token are stored encrypted, each under its own column name.
        // encrypt returns null on failure, so the column then holds null.
        values.put("uuid", json.isNull("uuid") ? null : securePlayer.encrypt("uuid", json.getString("uuid")));
        values.put("anonymous_access_token", json.isNull("anonymous_access_token") ? null : securePlayer.encrypt("anonymous_access_token", json.getString("anonymous_access_token")));
        values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
        values.put("score", json.isNull("score") ? 0 : json.getInt("score"));
        values.put("player_visible", json.getBoolean("player_visible"));
        values.put("visible", json.getBoolean("visible"));
        values.put("game_opt_out", json.getBoolean("game_opt_out"));
        // Rows built from server data are never local. Only a TempPlayer row marks a player as not
        // yet created on the server.
        values.put("is_local", false);

        return values;
    }
    
    /**
     * Merge an anonymous player to a registered player
     * @param contentResolver
     * @param registeredAccessToken
     * @param eventOid
     */
    public Player merge(ContentResolver contentResolver, String registeredAccessToken, String eventOid) {
        // validate access token
        if (TextUtils.isEmpty(registeredAccessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
            // Returns null and leaves the stored anonymous player untouched.
            return null;
        }
        
        // get anonymous access token
        String anonymousAccessToken = getAnonymousAccessToken();
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
            return null;
        }
        
        // construct merge request
        JSONObject mergeJson = new JSONObject();
        JSONObject playerJson = new JSONObject();
        try {
            playerJson.put("anonymous_access_token", anonymousAccessToken);
            mergeJson.put("player", playerJson);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
        }
        
        // get current anonymous settings
        boolean playerVisible = isVisible();
        // Captured from this anonymous player so the same visibility and opt-out choices can be
        // re-applied to the registered player after the merge.
        boolean optedOut = isOptedOut();
        
        // reset the current player
        clearCurrentPlayer(contentResolver);
        
        // By now the stored row, its progress and the in-memory player are gone. If the save below
        // fails or throws, getCurrentPlayer() stays null and merge returns null.
        try {
            // update the player record on the mobile server for registered account
            PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(registeredAccessToken), eventOid, mergeJson);
            // playerDBLock covers the save together with the reload, so other holders of the lock
            // never interleave between the write and the swap of the static player.
            synchronized (playerDBLock) {
                if (playerJSON.save(contentResolver)) {
                    // load player 
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                    // The settings are pushed again only when update() had to fall back to the
                    // local database. That is the only place the flag is set to true.
                    if (Player.getCurrentPlayer() != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid)) {
                        Player.getCurrentPlayer().update(contentResolver, playerVisible, optedOut);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "merge", "Failed to merge player.", e);
        }
        
        // return the player for the registered account
        return Player.getCurrentPlayer();
    }
    
    /**
     * Load an anonymous player from the server
     * @param contentResolver
     */
    private static void loadAnonymousPlayer(ContentResolver contentResolver, String eventOid) {
        try {
            // get player json
            PlayerJSON playerJSON = new PlayerJSON(eventOid);
            
            synchronized (playerDBLock) {
                // save the anonymous player data
                if (playerJSON.save(contentResolver)) {
                    // load the player from the database
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "loadAnonymousPlayer", "Failed to load remote player.", e);
        } 
    }
    
    /**
     * Create local player
     * @param contentResolver
     */
    private static void createLocalPlayer(ContentResolver contentResolver, String eventOid) {
        try {
            // create local player
            TempPlayer localPlayer = new TempPlayer(eventOid);
            synchronized (playerDBLock) {
                /**
                 * Save the temporary player to the local database.  If we 
                 * are able to successfully save it to the local database
                 * load the player.
                 */
                if (localPlayer.save(contentResolver)) {
                    // load the player from the database
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "createLocalPlayer", "Failed to create local player.", e);
        }
    }
    
    /**
     * Create a remote player from a player that hasn't 
     * been uploaded to the server
     * 
     * @param contentResolver
     */
    private static void createRemotePlayer(ContentResolver contentResolver, String eventOid) {
        try {
            // push a local player to the mobile server
            PlayerJSON playerJson = new PlayerJSON(getCurrentPlayer());
            synchronized (playerDBLock) {
                // save the player to the remote server
                if (playerJson.save(contentResolver)) {
                    // load the player from the database
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "createRemotePlayer", "Failed to create remote player.", e);
        }
    }
    /**
     * Load the current player. 
     * 
     * The player is loaded using this flow:
     *      1) Load the game settings.
     *      
     *      2) If no player for the event is in memory, load it from
     *      the local database.
     *      
     *      3) If the player is local and the device is online, create
     *      it as a remote player.
     *      
     *      4) If no player was found, load an anonymous player from
     *      the remote server.
     *      
     *      5) If there is still no player, create one locally.
     *      
     * @param contentResolver
     * @return the current player
     */
    synchronized public static Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        // load game settings
        Player.loadGameSettings(contentResolver, eventOid);
        
        // first try to load the player from the database
        if (getCurrentPlayer() == null || !eventOid.equals(getCurrentPlayer().getEventOid())) {
            // The in-memory player is replaced whenever it belongs to another event. eventOid must
            // therefore be non-null.
            Player.loadPlayerFromDb(contentResolver, eventOid);
        }
        
        // if the player is local create remote player
        // only if the device is online
        if (getCurrentPlayer() != null && getCurrentPlayer().isLocal() && NetworkAvailabilityCheck.isOnline()) {
            // local player found, so create remote player
            Player.createRemotePlayer(contentResolver, eventOid);
        }
        
        // If the player was not found, load 
        // an anonymous player from the remote server
        if (getCurrentPlayer() == null) {
            // if player doesn't exist try loading one
            // from the remote server
            Player.loadAnonymousPlayer(contentResolver, eventOid);
        }
        
        // if the player is still null
        // create one locally
        if (getCurrentPlayer() == null) {
            // This is the last fallback, so with a working database the method returns a player
            // even when offline.
            Player.createLocalPlayer(contentResolver, eventOid);
        }
        
        return Player.getCurrentPlayer();
    }
    
    /**
     * Load the current player, then its latest score, rank and progress from the server
     * (a player not yet on the server keeps its local progress).
     *
     * @param eventOid Event oid
     * @return true if the player takes part in the game, false if there is none or it opted out
     */
    public static Boolean loadRemotePlayer(String eventOid) {
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        // Only a player that exists on the server is refreshed from it. A local placeholder keeps
        // its own score and progress.
        Player currentPlayer = Player.loadCurrentPlayer(contentResolver, eventOid);
        if (currentPlayer != null && !currentPlayer.isLocal()) {
            currentPlayer = currentPlayer.reloadPlayer(contentResolver, eventOid);
        }
        // Never returns null, only true or false.
        return currentPlayer != null && !currentPlayer.isOptedOut();
    }

    /**
     * Load the game settings from the mobile server
     * 
     * @param contentResolver Content provider
     * @param eventOid Event oid
     */
    private static void loadGameSettings(ContentResolver contentResolver, String eventOid) {
        // game object
        GameJSON gameJSON = new GameJSON();
        
        // check if settings have been loaded
        if (!gameJSON.isDownloaded(eventOid, contentResolver)) {
            
            // get url to settings
            String settingsUrl = new OpenedEvent().getGameSettingsUrl();
            
            // check if we have a settings url
            if (!TextUtils.isEmpty(settingsUrl)) {
                // Settings are fetched at most once per event. A missing URL or a failed download
                // is only logged, and loading the player goes on without them.
                try {
                    // save the retrieved game settings json
                    gameJSON = new GameJSON(settingsUrl);
                    gameJSON.save(contentResolver);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadGameSettings", "Unable to load game" + 
                            " settings - " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Attempt to load the player from the local database, if we get here 
     * then 0 or 1 player should be returned. The current player is set
     * to null if no record is found.
     * 
     * @param contentResolver An object that accesses the local sqlite db
     */
    static private void loadPlayerFromDb(ContentResolver contentResolver, String eventOid) {
        // load the player record from the database
        Cursor cursor = contentResolver.query(
            GameContentProvider.getUri("player"), 
            new String[] { 
                    "event_oid",
                    "uuid",
                    "anonymous_access_token",
                    "rank",
                    "score",
                    "player_visible",
                    "visible",
                    "game_opt_out",
                    "is_local"
            }, 
            "event_oid = ?", 
            new String[] { eventOid }, 
            null
        );
        
        try {
            // Only the first matching row is used. No row sets the static player to null, and the
            // loaders rely on that to tell that no player exists.
            if (cursor != null && cursor.moveToFirst()) {                
                // Every column is copied as a string. The typed getters convert the values when
                // they read them.
                ContentValues values = new ContentValues(7);

                DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "anonymous_access_token", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "rank", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "score", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "player_visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "game_opt_out", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "is_local", values);

                player = new Player(values);
            } else {
                player = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Clear the player from the database
     * @param contentResolver Content resolver
     * @param eventOid Event oid
     */
    static void clearPlayer(ContentResolver contentResolver, String eventOid) {
        // delete player record
        int result = contentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?", new String[] { eventOid });
        // Finding no row to delete is logged, not treated as an error.
        if (result < 1) {
            CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
        }
    }
    
    static void clearPlayerProgress(ContentResolver contentResolver, String eventOid) {
        // delete player progress records
        int result = contentResolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?", new String[] { eventOid });
        if (result < 1) {
            CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
        }
    }
    
    /**
     * Clear the current player
     * 
     * @param contentResolver object that is used by the GameContentProvider
     * to access the local player database
     */
    public static void clearCurrentPlayer(ContentResolver contentResolver) {
        // event oid
        String eventOid = player == null || TextUtils.isEmpty(player.getEventOid()) ? new OpenedEvent().getOid() : player.getEventOid();
        
        // clear the player table
        Player.clearPlayer(contentResolver, eventOid);
        
        // clear the player progress table
        Player.clearPlayerProgress(contentResolver, eventOid);
        
        // reset the player
        resetCurrentPlayer();
    }
    
    public static void resetCurrentPlayer() {
        player = null;
    }
    /**
     * Reload the player from the server
     * @param contentResolver content resolver
     * @param eventOid Event oid 
     * @return the current player
     */
    public Player reloadPlayer(ContentResolver contentResolver, String eventOid) {
     // get the accessToken
        String accessToken = getAccessToken();
        
        // validate the accessToken
        if (TextUtils.isEmpty(accessToken)) {
            // Without a token the server is not contacted and the in-memory player is returned
            // unchanged.
            CCLogger.warn(TAG, "reloadPlayer", "Could not reload progress - " + 
                    "accessToken = " + accessToken);
            return Player.getCurrentPlayer();
        }
        
        try {
            // create player json for server interaction
            PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, getUUID());
            
            synchronized (playerDBLock) {
                if (playerJSON.save(contentResolver)) {
                    // load the player
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "reloadPlayer", "Failed to reload player.", e);
        }
        
        // return the current player
        return Player.getCurrentPlayer();
    }
    
    /**
     * @return - The current player
     */
    static public Player getCurrentPlayer() {
        return player;
    }
    
    /**
     * Update the player's settings on the server, falling back to
     * the local database if the server update fails
     * 
     * @param contentResolver
     * @param playerVisible Is player visible
     * @param optedOut Did player opt out of game
     */
    public void update(ContentResolver contentResolver, boolean playerVisible, boolean optedOut) {
        // get event oid from player object
        String eventOid = this.getEventOid();
        
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        
        boolean didUpdate = false;
        // The server is tried first. On success the pending flag is cleared. On failure or an
        // exception the settings are written locally and flagged, so merge can push them later.
        try {
            // create json object for server interaction
            PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(getAccessToken()), eventOid, getUUID(), playerVisible, optedOut);
            
            synchronized (playerDBLock) {
                // attempt to save to server
                didUpdate = playerJSON.save(contentResolver);
                
                if (didUpdate) {
                    // set player not updated to false in shared prefs
                    PreferencesHelper.setPlayerSettingsUpdated(eventOid, false);
                    // reload player into memory 
                    loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "update", "Failed to update player - " + e.getMessage());
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "update", "Failed to update player.", e);
        }
        
        // If the update failed then save the settings to the local database
        if (!didUpdate) {
            synchronized (playerDBLock) {
                // update player record to local database
                int result = updateSettings(contentResolver, eventOid, playerVisible, optedOut);
                // updateSettings returns 0 when nothing changed, so an unchanged setting is never
                // flagged as pending.
                if (result > 0) {
                    // play settings were updated locally
                    PreferencesHelper.setPlayerSettingsUpdated(eventOid, true);
                    // reload player into memory
                    Player.loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        }
    }
    
    /**
     * Update the players score in the local db
     *
     * @param contentResolver
     * @param pointUpdate Points to add to the player
     */
    public void updateScore(ContentResolver contentResolver, int pointUpdate) {
        // Update the player's score in the local database
        ContentValues values = new ContentValues(1);
        // Adds to the in-memory score. For example, a score of 40 with a pointUpdate of 15 stores
        // 55. A negative pointUpdate lowers it. The score must not be null.
        values.put("score", this.getScore() + pointUpdate);

        // Save the score
        contentResolver.update(GameContentProvider.getUpdateUri("player"), values, "uuid = ?", new String[] { this.values.getAsString("uuid") });
        
        // Reload the player
        Player.loadPlayerFromDb(contentResolver, this.getEventOid());
    }
    
    /**
     * Get the player's event oid
     * 
     * @return - The player's event oid
     */
    public String getEventOid() {
        // get the event oid from the values
        return values.getAsString("event_oid");
    }
    
    /**
     * Get the player's id
     * 
     * @return - The player's id
     */
    public String getUUID() {
        // get the uuid value from the player values
        String playerId = values.getAsString("uuid");

        return TextUtils.isEmpty(playerId) ? null : new SecurePlayer().decrypt("uuid", playerId);
    }
    
    /**
     * The primary access token that should be used by the client for
     * authorization.
     * 
     * @return - The appropriate access token based on
     * whether the user is authenticated or not
     */
    public String getAccessToken() {
        // An authenticated user's token takes precedence over this player's anonymous token.
        if (AuthenticationHelper.isAuthenticated()) {
            return User.getInstance().getAccessToken();
        } else {
            return getAnonymousAccessToken();
        }
    }
    
    /**
     * The player's anonymous access token
     * @return the decrypted token, or null if not set
     */
    public String getAnonymousAccessToken() {      
        // get the anonymous access token from the player values
        String anonymousAccessToken = values.getAsString("anonymous_access_token");
        
        return TextUtils.isEmpty(anonymousAccessToken) ? null : new SecurePlayer().decrypt("anonymous_access_token", anonymousAccessToken);
    }
    
    /**
     * Get the player's rank
     * 
     * @return - The player's rank
     */
    public Integer getRank() {
        return values.getAsInteger("rank");
    }
    
    /**
     * Get the player's score
     * 
     * @return - The player's score
     */
    public Integer getScore() {
        return values.getAsInteger("score");
    }
    
    /**
     * Is the player visible to others
     * 
     * @return - True if visible, false otherwise
     */
    public Boolean isVisible() {
        return values.getAsBoolean("player_visible");
    }
    
    /**
     * Is the player visible on the leaderboard
     * 
     * @return - True if visible, false otherwise
     */
    public Boolean isVisibleOnLeaderboard() {
        return values.getAsBoolean("visible");
    }
    
    /**
     * Did the player opt out of playing the game
     * 
     * @return - True if opted out, false otherwise
     */
    public Boolean isOptedOut() {
        return values.getAsBoolean("game_opt_out");
    }
    
    /**
     * Is this player record a temporary place holder
     * 
     * @return - True if local, false otherwise
     */
    public Boolean isLocal() {
        return values.getAsBoolean("is_local");
    }
    
    /**
     * Update the player's visibility and opt out settings in the local database
     * @param playerVisible
     * @param optedOut
     * @return number of updated rows
     */
    private int updateSettings(ContentResolver contentResolver, String eventOid, boolean playerVisible, boolean optedOut) {
        // check if we need to update settings
        if (isVisible().booleanValue() == playerVisible 
                && isOptedOut().booleanValue() == optedOut) {
            return 0;
        }
        
        // player content values
        ContentValues values = new ContentValues(2);
        
        // add fields
        values.put("player_visible", playerVisible);
        values.put("game_opt_out", optedOut);
        
        // update the player record
        return contentResolver.update(GameContentProvider.getUri("player"), values, "event_oid = ?", new String[] { eventOid });
    }
    
    /**
     * Copy PlayerJSON.HEADERS and add the access token
     * 
     * @param accessToken Player or anonymous player accesstoken
     * @return Set of headers
     */
    private Map<String, String> getHeadersWithAccessToken(String accessToken) {
        // Works on a copy so the shared PlayerJSON.HEADERS map never gets an access token.
        Map<String, String> headers = new HashMap<String, String>(PlayerJSON.HEADERS);
        headers.put("Access-Token", accessToken);
        return headers;
    }

    /**
     * Encrypts and decrypts player values with a key stored in the preferences
     */
    public static class SecurePlayer extends SecureKey {
        @Override
        protected byte[] generateKey(String uuid) throws UnsupportedEncodingException, NoSuchAlgorithmException {
            byte[] key = PreferencesHelper.getPlayerKey(uuid);

            // Looks up the key stored under the given name. The first time, it creates one and
            // stores it, so later calls with the same name get the same key.
            if (key == null) {
                key = getEncodedKey(uuid);
                PreferencesHelper.setPlayerKey(uuid, key);
            }

            return key;
        }

        /**
         * Returns Base64 text of the ciphertext of value's UTF-8 bytes, or null on any failure.
         * Nothing is thrown to the caller.
         */
        public String encrypt(String uuid, String value) {
            try {
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, uuid);

                if (cipher == null) {
                    CCLogger.warn(TAG, "encrypt", "Unable to encrypt value due to invalid cipher.");
                    return null;
                }

                byte[] utfBytes = value.getBytes("UTF-8");
                byte[] encBytes = cipher.doFinal(utfBytes);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Base64Encoder encoder = new Base64Encoder();
                encoder.encode(encBytes, 0, encBytes.length, output);

                return output.toString();
            } catch (Exception e) {
                CCLogger.error(TAG, "encrypt", "Unable to encrypt value due to unexpected error.", e);
            }

            return null;
        }

        /**
         * Reverses encrypt: Base64-decodes, then decrypts. Returns null on any failure.
         */
        public String decrypt(String uuid, String value) {
            try {
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE, uuid);

                if (cipher == null) {
                    CCLogger.warn(TAG, "decrypt", "Unable to decrypt value due to invalid cipher.");
                    return null;
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Base64Encoder decoder = new Base64Encoder();
                decoder.decode(value, output);
                byte[] decBytes = cipher.doFinal(output.toByteArray());
                
                return new String(decBytes);
            } catch (Exception e) {
                CCLogger.error(TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);
            }

            return null;
        }
        
        @Override
        protected String getTableName() {
            return "player";
        }
    }
}
