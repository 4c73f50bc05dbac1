package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.UUID;

/**
 * Model object for a temporary player.
 */
public class TempPlayer extends Player {

    /**
     * Creates a temporary player for the given event.
     */
    public TempPlayer(String eventOid) {
        super(getValues(eventOid));
    }

    /**
     * Builds the values of a temporary player for a given event
     *
     * @param eventOid the local event oid
     *
     * @return ContentValues
     */
    private static ContentValues getValues(String eventOid) {
        // A fresh random UUID, passed through SecurePlayer.encrypt under the "uuid" key before it
        // is stored.
        SecurePlayer securePlayer = new SecurePlayer();
        ContentValues values = new ContentValues(8);
        values.put("event_oid", eventOid);
        values.put("uuid", securePlayer.encrypt("uuid", UUID.randomUUID().toString()));
        values.putNull("anonymous_access_token");
        values.put("rank", -1);
        values.put("score", 0);
        values.put("player_visible", true);
        values.put("game_opt_out", false);
        // Must be true: PlayerProgress.save skips players that are not local.
        values.put("is_local", true);

        return values;
    }

    /**
     * Saves the player and its default progress to the database.
     *
     * @param resolver the resolver to use for the managed query
     * @return true if save was successful
     */
    public boolean save(ContentResolver resolver) {

        if (resolver == null) {
            throw new IllegalArgumentException();
        }

        Uri playerUri = resolver.insert(
            GameContentProvider.getUri("player"),
            values.getValues());

        // The && builds default progress only after the player insert, because progress rows take
        // the player's event oid and uuid.
        return playerUri != Uri.EMPTY
            && new PlayerProgress().save(resolver, this);
    }
}
