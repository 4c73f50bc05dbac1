// Compass server stand-in, account side beyond OAuth: push subscriptions of devices to events and the events'
// notifications (https://{v3}/notifications...), the user's avatar upload (served at /avatars/<user oid>.png, and named
// in user.json) and the web profile pages. Keeps what is posted, in memory, per server.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

final class AccountRoutes {
    private static final Map<StubData, AccountRoutes> ROUTES = new WeakHashMap<>();

    private final StubData data;
    /** Device tokens subscribed to each event's pushes. */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Notifications sent to each event's attendees. */
    private final Map<String, List<JsonObject>> notifications = new ConcurrentHashMap<>();
    /** Profile fields saved on the profile page, per user oid; uploaded avatars (the picture's bytes) per user oid. */
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    private AccountRoutes(StubData data) {
        this.data = data;
    }

    static synchronized AccountRoutes of(StubData data) {
        AccountRoutes routes = ROUTES.get(data);
        if (routes == null) {
            routes = new AccountRoutes(data);
            ROUTES.put(data, routes);
        }
        return routes;
    }

    CompassStubServer.Response route(CompassStubServer.Request request) {
        Matcher m;
        if (request.path.equals("/notifications/subscriptions")) {
            return subscriptions(request);
        } else if (request.match("POST", "/notifications") != null) {
            return sendNotification(request);
        } else if (request.match("GET", "/notifications") != null) {
            return listNotifications(request);
        } else if (request.match("POST", "/client/v3/user/avatar") != null) {
            StubData.Grant grant = grant(request);
            if (grant == null) {
                return unauthorized();
            }
            String oid = grant.user.get("oid").getAsString();
            avatars.put(oid, filePart(request));
            JsonObject json = new JsonObject();
            json.addProperty("avatar_url", avatarUrl(request.baseUrl, oid));
            return CompassStubServer.Response.json(201, json);
        } else if ((m = request.match("GET", "/avatars/([^/]+)\\.png")) != null && avatars.containsKey(m.group(1))) {
            return new CompassStubServer.Response(200, "image/png", avatars.get(m.group(1)));
        } else if ((m = request.match(request.method, "/registrations/([^/]+)/profile")) != null
                || (m = request.match(request.method, "/events/([^/]+)/attendees/[^/]+/edit")) != null) {
            return profile(request, m.group(1));
        }
        return null;
    }

    /** POST {event_oid, device_token}: subscribes; DELETE ?event_oid&device_token: ends it; GET ?event_oid: tokens. */
    private CompassStubServer.Response subscriptions(CompassStubServer.Request request) {
        if ("POST".equalsIgnoreCase(request.method)) {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            String eventOid = body.get("event_oid").getAsString();
            if (data.event(eventOid) == null) {
                return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", eventOid));
            }
            subscriptions.computeIfAbsent(eventOid, k -> ConcurrentHashMap.newKeySet()).add(body.get("device_token").getAsString());
            return CompassStubServer.Response.json(201, body);
        }
        Set<String> tokens = subscriptions.getOrDefault(String.valueOf(request.query.get("event_oid")), new LinkedHashSet<String>());
        if ("DELETE".equalsIgnoreCase(request.method)) {
            boolean removed = tokens.remove(String.valueOf(request.query.get("device_token")));
            return CompassStubServer.Response.json(removed ? 200 : 404, new JsonObject());
        }
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        tokens.forEach(array::add);
        json.add("device_tokens", array);
        return CompassStubServer.Response.json(200, json);
    }

    /** {event_oid, message, nx_url}: a notification for the event's attendees, pushed to its subscribed devices. */
    private CompassStubServer.Response sendNotification(CompassStubServer.Request request) {
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        String eventOid = body.get("event_oid").getAsString();
        JsonObject notification = new JsonObject();
        notification.addProperty("oid", "NOT" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        notification.addProperty("message", body.get("message").getAsString());
        notification.addProperty("nx_url", body.has("nx_url") ? body.get("nx_url").getAsString() : null);
        notification.addProperty("published_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        notifications.computeIfAbsent(eventOid, k -> new ArrayList<JsonObject>()).add(notification);
        JsonObject json = notification.deepCopy();
        json.addProperty("event_oid", eventOid);
        json.addProperty("devices", subscriptions.getOrDefault(eventOid, new LinkedHashSet<String>()).size());
        return CompassStubServer.Response.json(201, json);
    }

    /** ?event_oid[&since]: {notifications: [those published after since], sync_date}. */
    private CompassStubServer.Response listNotifications(CompassStubServer.Request request) {
        String since = request.query.get("since");
        JsonArray array = new JsonArray();
        for (JsonObject notification : notifications.getOrDefault(String.valueOf(request.query.get("event_oid")), new ArrayList<JsonObject>())) {
            if (since == null || notification.get("published_at").getAsString().compareTo(since) > 0) {
                array.add(notification);
            }
        }
        JsonObject json = new JsonObject();
        json.add("notifications", array);
        json.addProperty("sync_date", Instant.now().toString());
        return CompassStubServer.Response.json(200, json);
    }

    /**
     * The user's profile page (user from the Access-Token header or the access_token cookie): GET shows the form,
     * POST (display_name) saves it and goes back to the app's redirect url.
     */
    private CompassStubServer.Response profile(CompassStubServer.Request request, String eventOid) {
        StubData.Grant grant = grant(request);
        if (grant == null) {
            return CompassStubServer.Response.html(401, "<!DOCTYPE html><html><body><p>Please log in.</p></body></html>");
        }
        String oid = grant.user.get("oid").getAsString();
        Map<String, String> profile = profiles.computeIfAbsent(oid, k -> new ConcurrentHashMap<String, String>());
        if ("POST".equalsIgnoreCase(request.method)) {
            profile.putAll(request.form);
            String redirect = request.query.containsKey("redirect_uri") ? request.query.get("redirect_uri") : request.query.get("redirect-url");
            return redirect != null ? CompassStubServer.Response.redirect(redirect) : CompassStubServer.Response.json(200, new JsonObject());
        }
        String name = profile.containsKey("display_name") ? profile.get("display_name") : grant.user.get("display_name").getAsString();
        return CompassStubServer.Response.html(200, "<!DOCTYPE html><html><head><title>Profile</title></head><body>"
                + "<h1>Profile for " + eventOid + "</h1><form method=\"post\"><p><label>Name <input name=\"display_name\" value=\""
                + name.replace("\"", "&quot;") + "\"></label></p><p><button type=\"submit\">Save</button></p></form></body></html>");
    }

    /** The url of the user's uploaded avatar (a new one for each picture), "" if none was uploaded. */
    String avatarUrl(String baseUrl, String oid) {
        byte[] avatar = avatars.get(oid);
        return avatar == null ? "" : baseUrl + "/avatars/" + oid + ".png?v=" + Integer.toHexString(Arrays.hashCode(avatar));
    }

    /** The bytes of the multipart form's file (the part with a filename). */
    private static byte[] filePart(CompassStubServer.Request request) {
        String contentType = request.header("Content-Type");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(request.bytes, StandardCharsets.ISO_8859_1); // one char per byte
        int start = body.indexOf("\r\n\r\n", body.indexOf("filename=")) + 4;
        return Arrays.copyOfRange(request.bytes, start, body.indexOf(boundary, start));
    }

    private StubData.Grant grant(CompassStubServer.Request request) {
        String token = request.header("Access-Token");
        String cookie = request.header("Cookie");
        if (token == null && cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("access_token=")) {
                    token = part.trim().substring("access_token=".length());
                }
            }
        }
        return data.accessGrant(token);
    }

    private static CompassStubServer.Response unauthorized() {
        return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "missing or invalid token"));
    }
}
