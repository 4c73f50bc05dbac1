// Compass server stand-in, people: the attendee directory (GET /attendee_directory/<event>/sync and /has_hidden;
// PUT /client/v3/events/<event>/attendee_directory/hide|unhide: the user's own visibility), contact sharing
// (/client/v3/user/events/<event>/contacts/: list_received/all, list_shared, POST share_contact/<contact id>,
// PUT accept|ignore/<contact oid>) and the chat server (/api/e/<event>/chat/: subscriptions, channels, block,
// publish) whose messages go through the PubNub stand-in (stubs/com/pelnenix/stub/pubnub, started here on first use).
// Attendees are the event's content.json "attendees"; its "contact_shares" ({from, to: idents, status}),
// "chat_channels" ({channel_oid, users: user oids}) and "chat_messages" ({channel, sender_oid, receiver_oid, text,
// minutes_ago}) are the starting state; what users change is kept in memory, one state per server.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnenix.stub.pubnub.PubNubStubServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

final class PeopleRoutes {
    private static final Map<StubData, PeopleRoutes> ROUTES = new WeakHashMap<>();
    static final String PUBLISH_KEY = "pub-c-bearing";
    static final String SUBSCRIBE_KEY = "sub-c-bearing";

    private final StubData data;
    /** Events whose starting state is loaded. */
    private final Map<String, EventState> events = new HashMap<>();
    private PubNubStubServer pubnub;

    /** A user's details shared with another: from and to are attendee idents. */
    private static final class Share {
        final String from;
        final String to;
        String status;
        String updatedAt = timestamp();

        Share(String from, String to, String status) {
            this.from = from;
            this.to = to;
            this.status = status;
        }
    }

    /** A chat channel: its users' oids with their status (enabled, blocking). */
    private static final class Channel {
        final String oid;
        final Map<String, String> users = new LinkedHashMap<>();

        Channel(String oid) {
            this.oid = oid;
        }
    }

    private static final class EventState {
        /** Visibility on the attendee list by ident, and how often it changed (the attendee's generation). */
        final Map<String, Boolean> visible = new HashMap<>();
        final Map<String, Integer> generation = new HashMap<>();
        final List<Share> shares = new ArrayList<>();
        final List<Channel> channels = new ArrayList<>();
        final List<JsonObject> carbonCopies = new ArrayList<>();
    }

    private PeopleRoutes(StubData data) {
        this.data = data;
    }

    static synchronized PeopleRoutes of(StubData data) {
        PeopleRoutes routes = ROUTES.get(data);
        if (routes == null) {
            routes = new PeopleRoutes(data);
            ROUTES.put(data, routes);
        }
        return routes;
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        if ((m = request.match("GET", "/attendee_directory/([^/]+)/sync")) != null && data.event(m.group(1)) != null) {
            return sync(request, m.group(1));
        } else if ((m = request.match("GET", "/attendee_directory/([^/]+)/has_hidden")) != null && data.event(m.group(1)) != null) {
            JsonObject json = new JsonObject();
            json.addProperty("has_hidden", hasHidden(m.group(1)));
            return CompassStubServer.Response.json(200, json);
        }
        m = request.match(request.method, "/(?:client/v3/events|client/v3/user/events|api/e)/([^/]+)/(attendee_directory|contacts|chat)/(.+)");
        if (m == null || data.event(m.group(1)) == null) {
            return null;
        }
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        String eventOid = m.group(1);
        String action = request.method + " " + m.group(2) + "/" + m.group(3);
        JsonObject me = attendee(eventOid, "ident", grant.user.get("ident").getAsString());
        Matcher a;
        if ((a = match(action, "PUT attendee_directory/(hide|unhide)")) != null) {
            return visibility(grant, eventOid, me, "unhide".equals(a.group(1)));
        } else if (match(action, "GET contacts/list_received/all") != null) {
            return contacts(eventOid, me, true);
        } else if (match(action, "GET contacts/list_shared") != null) {
            return contacts(eventOid, me, false);
        } else if ((a = match(action, "POST contacts/share_contact/([^/]+)")) != null) {
            return share(eventOid, me, a.group(1));
        } else if ((a = match(action, "PUT contacts/(accept|ignore)/([^/]+)")) != null) {
            return answer(eventOid, me, a.group(2), "accept".equals(a.group(1)) ? "accepted" : "ignored");
        } else if (match(action, "GET chat/subscriptions") != null) {
            return subscriptions(eventOid, grant.user.get("oid").getAsString());
        } else if (match(action, "PUT chat/channels") != null) {
            return channel(eventOid, grant.user.get("oid").getAsString(), JsonParser.parseString(request.body).getAsJsonObject());
        } else if (match(action, "PUT chat/block") != null) {
            return block(eventOid, grant.user.get("oid").getAsString(), JsonParser.parseString(request.body).getAsJsonObject());
        } else if (match(action, "POST chat/publish") != null) {
            state(eventOid).carbonCopies.add(JsonParser.parseString(request.body).getAsJsonObject());
            return CompassStubServer.Response.json(200, new JsonObject());
        }
        return null;
    }

    // ---- attendee directory

    /** The event's attendees, all on one page, each visible or not as its user chose. */
    private CompassStubServer.Response sync(CompassStubServer.Request request, String eventOid) {
        EventState state = state(eventOid);
        JsonArray attendees = new JsonArray();
        for (JsonElement element : attendees(eventOid)) {
            JsonObject attendee = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : new String[]{"oid", "ident", "contact_id", "messaging_id", "sort_key"}) {
                if (attendee.has(key)) {
                    item.add(key, attendee.get(key));
                }
            }
            String ident = attendee.get("ident").getAsString();
            item.addProperty("removed", false);
            item.addProperty("generation", state.generation.getOrDefault(ident, 1));
            item.addProperty("is_confirmed", true);
            item.addProperty("is_public", true);
            item.addProperty("visible", isVisible(eventOid, attendee));
            item.addProperty("messaging_activated", attendee.has("messaging_id"));
            item.add("profile", attendee);
            attendees.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("next_sync", request.urlWith("since", timestamp()));
        json.add("remaining", new JsonArray());
        json.add("attendees", attendees);
        return CompassStubServer.Response.json(200, json);
    }

    private boolean hasHidden(String eventOid) {
        for (JsonElement attendee : attendees(eventOid)) {
            if (!isVisible(eventOid, attendee.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or hides the user on the attendee list: their attendee ({attendee: ...}) as it now is; the user's
     * visible_on_attendee_list_event_oids (user.json) follow.
     */
    private CompassStubServer.Response visibility(StubData.Grant grant, String eventOid, JsonObject me, boolean show) {
        if (me == null) {
            return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", "not an attendee of " + eventOid));
        }
        EventState state = state(eventOid);
        String ident = me.get("ident").getAsString();
        state.visible.put(ident, show);
        state.generation.put(ident, state.generation.getOrDefault(ident, 1) + 1);

        JsonArray visibleEvents = grant.user.has("visible_on_attendee_list_event_oids")
                ? grant.user.getAsJsonArray("visible_on_attendee_list_event_oids") : new JsonArray();
        JsonArray updated = new JsonArray();
        for (JsonElement oid : visibleEvents) {
            if (!oid.getAsString().equals(eventOid)) {
                updated.add(oid);
            }
        }
        if (show) {
            updated.add(eventOid);
        }
        grant.user.add("visible_on_attendee_list_event_oids", updated);

        JsonObject attendee = new JsonObject();
        attendee.add("oid", me.get("oid"));
        attendee.add("ident", me.get("ident"));
        attendee.addProperty("visible_on_attendee_list", show);
        attendee.addProperty("is_confirmed", true);
        attendee.addProperty("is_public", true);
        attendee.addProperty("updated_at", timestamp());
        attendee.add("public_attributes", me);
        JsonObject json = new JsonObject();
        json.add("attendee", attendee);
        return CompassStubServer.Response.json(200, json);
    }

    private boolean isVisible(String eventOid, JsonObject attendee) {
        Boolean chosen = state(eventOid).visible.get(attendee.get("ident").getAsString());
        if (chosen != null) {
            return chosen;
        }
        return !attendee.has("visible_on_attendee_list") || attendee.get("visible_on_attendee_list").getAsBoolean();
    }

    // ---- contact sharing

    /** The contacts shared with the user (received: pending or accepted) or those the user shared with. */
    private CompassStubServer.Response contacts(String eventOid, JsonObject me, boolean received) {
        JsonArray contacts = new JsonArray();
        if (me != null) {
            String ident = me.get("ident").getAsString();
            for (Share share : state(eventOid).shares) {
                if (!"ignored".equals(share.status) && (received ? share.to : share.from).equals(ident)) {
                    JsonObject other = attendee(eventOid, "ident", received ? share.from : share.to);
                    if (other != null) {
                        contacts.add(contact(other, share));
                    }
                }
            }
        }
        return CompassStubServer.Response.json(200, contacts);
    }

    /** The user shares their details with the attendee of the contact id: it waits for the attendee's answer. */
    private CompassStubServer.Response share(String eventOid, JsonObject me, String contactId) {
        JsonObject other = attendee(eventOid, "contact_id", contactId);
        if (me == null || other == null) {
            return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", contactId));
        }
        Share share = share(eventOid, me.get("ident").getAsString(), other.get("ident").getAsString());
        if (share == null) {
            share = new Share(me.get("ident").getAsString(), other.get("ident").getAsString(), "pending");
            state(eventOid).shares.add(share);
        }
        return CompassStubServer.Response.json(201, contact(other, share));
    }

    /** The user accepts or ignores the details the attendee with this contact oid shared with them. */
    private CompassStubServer.Response answer(String eventOid, JsonObject me, String contactOid, String status) {
        JsonObject other = attendee(eventOid, "contact_id", contactOid);
        Share share = me != null && other != null ? share(eventOid, other.get("ident").getAsString(), me.get("ident").getAsString()) : null;
        if (share == null || "ignored".equals(share.status)) {
            return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", contactOid));
        }
        share.status = status;
        share.updatedAt = timestamp();
        return CompassStubServer.Response.json(200, contact(other, share));
    }

    private Share share(String eventOid, String from, String to) {
        for (Share share : state(eventOid).shares) {
            if (share.from.equals(from) && share.to.equals(to)) {
                return share;
            }
        }
        return null;
    }

    /** {contact: {oid (the attendee's contact id), status, public_attributes: the attendee's profile, ...}}. */
    private static JsonObject contact(JsonObject attendee, Share share) {
        JsonObject contact = new JsonObject();
        contact.add("oid", attendee.get("contact_id"));
        contact.addProperty("status", share.status);
        contact.addProperty("is_public", true);
        contact.addProperty("updated_at", share.updatedAt);
        contact.add("public_attributes", attendee);
        JsonObject json = new JsonObject();
        json.add("contact", contact);
        return json;
    }

    // ---- chat

    /** The user's channels and their PubNub credentials (auth key: the user), with their targeted channel. */
    private CompassStubServer.Response subscriptions(String eventOid, String userOid) throws IOException {
        pubnub();
        JsonObject credentials = new JsonObject();
        credentials.addProperty("publish_key", PUBLISH_KEY);
        credentials.addProperty("subscribe_key", SUBSCRIBE_KEY);
        credentials.addProperty("auth_key", userOid);
        JsonArray channels = new JsonArray();
        for (Channel channel : state(eventOid).channels) {
            if (channel.users.containsKey(userOid)) {
                channels.add(channelJson(eventOid, channel));
            }
        }
        JsonObject results = new JsonObject();
        results.add("credentials", credentials);
        results.addProperty("targeted_channel_id", targetedChannel(userOid));
        results.add("channels", channels);
        JsonObject json = new JsonObject();
        json.add("results", results);
        return CompassStubServer.Response.json(200, json);
    }

    /** The channel of the two users, opened if they have none: the other user is told on their targeted channel. */
    private CompassStubServer.Response channel(String eventOid, String userOid, JsonObject body) throws IOException {
        JsonArray userOids = body.getAsJsonArray("user_oids");
        if (userOids == null || userOids.size() != 2 || !userOids.toString().contains("\"" + userOid + "\"")) {
            return CompassStubServer.Response.json(400, CompassStubServer.error("invalid_request", "user_oids: the user and one other"));
        }
        String otherOid = userOids.get(0).getAsString().equals(userOid) ? userOids.get(1).getAsString() : userOids.get(0).getAsString();
        Channel found = null;
        for (Channel channel : state(eventOid).channels) {
            if (channel.users.containsKey(userOid) && channel.users.containsKey(otherOid)) {
                found = channel;
            }
        }
        if (found == null) {
            found = new Channel("CHN" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            found.users.put(userOid, "enabled");
            found.users.put(otherOid, "enabled");
            state(eventOid).channels.add(found);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("channel_oid", found.oid);
            metadata.addProperty("sender_oid", userOid);
            metadata.addProperty("receiver_oid", otherOid);
            JsonObject targeted = new JsonObject();
            targeted.addProperty("message_type", "new channel");
            targeted.add("metadata", metadata);
            pubnub().publish(SUBSCRIBE_KEY, targetedChannel(otherOid), targeted, "messaging-server");
        }
        JsonObject json = new JsonObject();
        json.add("results", channelJson(eventOid, found));
        return CompassStubServer.Response.json(200, json);
    }

    /** The user blocks (or unblocks) the other user of the channel. */
    private CompassStubServer.Response block(String eventOid, String userOid, JsonObject body) {
        for (Channel channel : state(eventOid).channels) {
            if (channel.oid.equals(body.get("channel_oid").getAsString()) && channel.users.containsKey(userOid)) {
                channel.users.put(userOid, body.get("block").getAsBoolean() ? "blocking" : "enabled");
                JsonObject json = new JsonObject();
                json.add("results", channelJson(eventOid, channel));
                return CompassStubServer.Response.json(200, json);
            }
        }
        return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", String.valueOf(body.get("channel_oid"))));
    }

    private static JsonObject channelJson(String eventOid, Channel channel) {
        JsonArray users = new JsonArray();
        for (Map.Entry<String, String> user : channel.users.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("oid", user.getKey());
            item.addProperty("status", user.getValue());
            users.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("channel_oid", channel.oid);
        json.addProperty("event_oid", eventOid);
        json.add("users", users);
        return json;
    }

    private static String targetedChannel(String userOid) {
        return "targeted-" + userOid;
    }

    /** The PubNub stand-in, started (with the events' starting messages) on first use. */
    private PubNubStubServer pubnub() throws IOException {
        if (pubnub == null) {
            pubnub = PubNubStubServer.startShared(PubNubStubServer.DEFAULT_PORT);
            for (JsonObject event : data.events()) {
                JsonObject content = data.content(event.get("oid").getAsString());
                if (content == null || !content.has("chat_messages")) {
                    continue;
                }
                for (JsonElement element : content.getAsJsonArray("chat_messages")) {
                    JsonObject seed = element.getAsJsonObject();
                    JsonObject message = new JsonObject();
                    message.add("text", seed.get("text"));
                    message.add("sender_oid", seed.get("sender_oid"));
                    message.add("receiver_oid", seed.get("receiver_oid"));
                    message.addProperty("send_date", System.currentTimeMillis() - seed.get("minutes_ago").getAsLong() * 60000);
                    message.add("event_oid", event.get("oid"));
                    pubnub.publish(SUBSCRIBE_KEY, seed.get("channel").getAsString(), message, seed.get("sender_oid").getAsString());
                }
            }
        }
        return pubnub;
    }

    // ---- the event's people

    private EventState state(String eventOid) {
        EventState state = events.get(eventOid);
        if (state == null) {
            state = new EventState();
            JsonObject content = data.content(eventOid);
            if (content != null && content.has("contact_shares")) {
                for (JsonElement element : content.getAsJsonArray("contact_shares")) {
                    JsonObject share = element.getAsJsonObject();
                    state.shares.add(new Share(share.get("from").getAsString(), share.get("to").getAsString(), share.get("status").getAsString()));
                }
            }
            if (content != null && content.has("chat_channels")) {
                for (JsonElement element : content.getAsJsonArray("chat_channels")) {
                    Channel channel = new Channel(element.getAsJsonObject().get("channel_oid").getAsString());
                    for (JsonElement user : element.getAsJsonObject().getAsJsonArray("users")) {
                        channel.users.put(user.getAsString(), "enabled");
                    }
                    state.channels.add(channel);
                }
            }
            events.put(eventOid, state);
        }
        return state;
    }

    private JsonArray attendees(String eventOid) {
        JsonObject content = data.content(eventOid);
        return content != null && content.has("attendees") ? content.getAsJsonArray("attendees") : new JsonArray();
    }

    private JsonObject attendee(String eventOid, String key, String value) {
        for (JsonElement attendee : attendees(eventOid)) {
            JsonElement field = attendee.getAsJsonObject().get(key);
            if (field != null && !field.isJsonNull() && field.getAsString().equals(value)) {
                return attendee.getAsJsonObject();
            }
        }
        return null;
    }

    private static Matcher match(String action, String pattern) {
        Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(action);
        return matcher.matches() ? matcher : null;
    }

    private static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
