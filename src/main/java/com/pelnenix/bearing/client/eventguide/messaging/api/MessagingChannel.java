/*
 * Holds one messaging channel as a name, an event oid and its member users, built either from
 * fields or from a JSON result. The JSON constructor keeps the parsed object in data so it can be
 * written back out later. It reads the name from channel_oid or else oid, and builds a
 * MessagingUser for each entry of the users array. Lookup helpers then scan the user list to
 * report whether a given user is blocking, or which other member shares the channel with the
 * current user.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingChannel {

    private static final String TAG = MessagingChannel.class.getSimpleName();

    String name;
    String eventOid;
    /**
     * Final and created here so both constructors can append to it; the JSON path starts from this
     * empty list.
     */
    final List<MessagingUser> users = new ArrayList<>();

    /**
     * Set only by the JSON constructor, and points at the inner results object when one was
     * present; stays null for channels built from fields.
     */
    private JSONObject data;

    public MessagingChannel(String name, String eventOid, List<MessagingUser> users) {
        this.name = name;
        this.eventOid = eventOid;
        if (users != null) {
            this.users.addAll(users);
        }
    }

    public MessagingChannel(JSONObject data) {
        buildChannelFromResult(data);
    }

    private void buildChannelFromResult(JSONObject result) {
        try {
            data = result;
            // Some responses wrap the channel in a results object; unwrapping it lets the keys
            // below be read at the same level in either shape.
            if (data.has("results")) {
                data = data.getJSONObject("results");
            }

            // channel_oid wins over oid when both appear; with neither, name stays null.
            if (data.has("channel_oid")) {
                this.name = data.getString("channel_oid");

            } else if (data.has("oid")) {
                this.name = data.getString("oid");
            }

            if (data.has("event_oid")) {
                this.eventOid = data.getString("event_oid");
            }

            // getJSONArray throws if users is absent; the catch below then leaves the channel with
            // whatever name and eventOid were already set and no users.
            JSONArray userArray = data.getJSONArray("users");
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject jsonUser = userArray.getJSONObject(i);
                if (jsonUser != null) {
                    MessagingUser user = new MessagingUser(jsonUser);
                    this.users.add(user);
                }
            }

        } catch (JSONException e) {
            CCLogger.error(TAG, "buildChannelFromResults", "Unable to build channel, result = " + result, e);
        }
    }

    public String getName() {
        return name;
    }

    public List<MessagingUser> getUsers() {
        return users;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Only the first user whose oid matches decides the result; a user who is absent or has
     * another status gives false.
     */
    public boolean isBlockedBy(String oid) {
        for (MessagingUser user : users) {
            if (oid.equals(user.getOid())) {
                return user.getStatus().equals(MessagingUser.Status.BLOCKING);
            }
        }

        return false;
    }

    /**
     * Returns a member other than currentUser, but only when currentUser is itself a member. With
     * users [a, b] and currentUser a, the result is b; with [b, c] and currentUser a, contains
     * stays false and null is returned. With several other members, the last one in list order is
     * kept.
     */
    public String getOtherOid(String currentUser) {
        String other = null;
        boolean contains = false;
        if (users != null && currentUser != null) {
            for (MessagingUser user : users) {
                String oid = user.getOid();
                if (oid != null) {
                    if (oid.equals(currentUser)) {
                        contains = true;
                    } else {
                        other = oid;
                    }
                }
            }
        }
        return contains ? other : null;
    }

    @Override
    public String toString() {
        return super.toString() + "{ name = " + name + ", eventOid = " + eventOid + ", users = " + users + " }";
    }
}
