/*
 * Loads the stored player actions for one event and player, posts them together and deletes them
 * once the post succeeds. processStoredPlayerActions checks the network and the three identifiers,
 * then holds a lock shared across all instances while addStoredPlayerActions fills this list from
 * the player_actions table and postPlayerActions sends it. The object is itself the list of
 * actions, so it is refilled on every call.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * An ArrayList of stored {@link PlayerAction}s.
 *
 * When {@link #processStoredPlayerActions} is called and there is network availability, all the
 * {@link PlayerAction}s stored in the player_actions table are grabbed, submitted and, on success, deleted.
 */

public class PlayerActions extends ArrayList<PlayerAction> {
    private static final String TAG = "PlayerActions";
    /**
     * Static, so any two instances on different threads load and post one at a time.
     */
    private static Lock lock = new ReentrantLock();

    private String eventOid;
    private String playerUUID;
    private String playerAccessToken;

    public PlayerActions(String eventOid, String playerUUID, String playerAccessToken) {
        super();
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.playerAccessToken = playerAccessToken;
    }

    /**
     * Returns silently when offline or when any identifier is empty; nothing is locked in those
     * cases.
     */
    public void processStoredPlayerActions() {
        if (!NetworkAvailabilityCheck.isOnline()) {
            return;
        }

        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(playerUUID) || TextUtils.isEmpty(playerAccessToken)) {
            return;
        }

        // Held across both load and delete so a second caller cannot read rows that are about to
        // be posted and deleted.
        lock.lock();

        try {
            addStoredPlayerActions();
            postPlayerActions();
        } finally {
            lock.unlock();
        }
    }

    private void addStoredPlayerActions() {
        // Clearing first keeps actions from an earlier call from being sent twice.
        clear();

        final String selection = "event_oid = ? AND player_uuid = ?";
        final String[] selectionArgs = new String[]{eventOid, playerUUID};
        // Only these three columns are copied into each PlayerAction; the event and player come
        // from the selection instead.
        final String[] projection = new String[]{"uuid",
                "trigger_name",
                "triggered_at"};

        Cursor cursor = null;
        try {
            cursor = ApplicationDelegate.getContext().getContentResolver().query(GameContentProvider.getUri("player_actions"), projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues(3);
                    DatabaseUtils.cursorStringToContentValues(cursor, "uuid", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "triggered_at", contentValues);
                    add(new PlayerAction(contentValues));
                } while(cursor.moveToNext());
            }
        } catch(JSONException exception) {
            CCLogger.warn(TAG, "addStoredPlayerActions", "Unable to add queued player actions - " + exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An empty list makes no request and deletes nothing.
     */
    private void postPlayerActions() {
        if (size() > 0) {
            // HEADERS is a static map on PlayerActionJSON, so this sets the token that the request
            // built on the next line reads.
            PlayerActionJSON.HEADERS.put("Access-Token", playerAccessToken);
            final PlayerActionJSON playerActionJSON = new PlayerActionJSON(eventOid, playerUUID, this);
            if (playerActionJSON.wasRequestSuccessful()){
                final String selection = "event_oid = ? AND player_uuid = ?";
                final String[] selectionArgs = new String[]{eventOid, playerUUID};
                // Deletes every row matching the same event and player selection used to load
                // them.
                ApplicationDelegate.getContext().getContentResolver().delete(GameContentProvider.getUri("player_actions"), selection, selectionArgs);
            }
        }
    }
}
