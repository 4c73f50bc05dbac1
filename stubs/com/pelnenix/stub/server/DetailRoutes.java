// Compass server stand-in, detail pages of an event's content:
//   GET  /questions/events/<event>/periods/<session>            the session's Live Q&A state, from its "live_qa" in
//        content.json ({"enabled", "active", "moderators": [ident]}): {"data":{"type":"periods","id","attributes":
//        {"enabled","active","is_moderator"},"links":{"post_question"}}}; a session without "live_qa" has it off
//   POST /questions/events/<event>/periods/<session>/questions  a question {"data":{"type":"questions","attributes":
//        {"body"}}} of a logged-in user, kept while the session takes questions (201), else 422; GET lists them
//   GET  /client/v3/user/events/<event>/photos/for_entity/Activity/<session>  the photos users shared of the session
//        (content.json "user_photos" with its "entity_oid"), for a logged-in user: {"photos":[...]}
//   GET  /client/v3/events/<event>/activities.json?activity_oids=<oid>'<oid>  the sessions' extras [{"activity": row}]
//   GET  /assets/events/<event>/photos/<name>.png               the image of a photo (a PNG of one colour)
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

final class DetailRoutes {
    private static final Map<StubData, DetailRoutes> ROUTES = new WeakHashMap<>();
    private static final String PERIOD = "/questions/events/([^/]+)/periods/([^/]+)";

    private final StubData data;
    /** "<event> <session>" -> questions asked */
    private final Map<String, List<JsonObject>> questions = new LinkedHashMap<>();

    private DetailRoutes(StubData data) {
        this.data = data;
    }

    static synchronized DetailRoutes of(StubData data) {
        return ROUTES.computeIfAbsent(data, DetailRoutes::new);
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        if ((m = request.match("GET", PERIOD)) != null && data.event(m.group(1)) != null) {
            return liveQaState(request, m.group(1), m.group(2));
        } else if ((m = request.match(request.method, PERIOD + "/questions")) != null && data.event(m.group(1)) != null) {
            return question(request, m.group(1), m.group(2));
        } else if ((m = request.match("GET", "/client/v3/user/events/([^/]+)/photos/for_entity/Activity/([^/]+)")) != null
                && data.event(m.group(1)) != null) {
            return userPhotos(request, m.group(1), m.group(2));
        } else if ((m = request.match("GET", "/client/v3/events/([^/]+)/activities\\.json")) != null && data.event(m.group(1)) != null) {
            return extras(m.group(1), request.query.get("activity_oids"));
        } else if ((m = request.match("GET", "/assets/events/([^/]+)/photos/([\\w-]+)\\.png")) != null && data.event(m.group(1)) != null) {
            return png(m.group(2));
        }
        return null;
    }

    private CompassStubServer.Response liveQaState(CompassStubServer.Request request, String eventOid, String sessionOid) {
        JsonObject liveQa = liveQa(eventOid, sessionOid);
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        JsonObject attributes = new JsonObject();
        attributes.addProperty("enabled", liveQa != null && liveQa.has("enabled") && liveQa.get("enabled").getAsBoolean());
        attributes.addProperty("active", liveQa != null && liveQa.has("active") && liveQa.get("active").getAsBoolean());
        attributes.addProperty("is_moderator", liveQa != null && grant != null && liveQa.has("moderators")
                && liveQa.getAsJsonArray("moderators").contains(grant.user.get("ident")));
        JsonObject links = new JsonObject();
        links.addProperty("post_question", request.baseUrl + "/questions/events/" + eventOid + "/periods/" + sessionOid + "/questions");
        JsonObject period = new JsonObject();
        period.addProperty("type", "periods");
        period.addProperty("id", sessionOid);
        period.add("attributes", attributes);
        period.add("links", links);
        JsonObject json = new JsonObject();
        json.add("data", period);
        return CompassStubServer.Response.json(200, json);
    }

    private CompassStubServer.Response question(CompassStubServer.Request request, String eventOid, String sessionOid) {
        List<JsonObject> asked = questions.computeIfAbsent(eventOid + " " + sessionOid, k -> new ArrayList<>());
        if ("GET".equals(request.method)) {
            JsonObject json = new JsonObject();
            json.add("data", StubData.array(asked));
            return CompassStubServer.Response.json(200, json);
        }
        if (!"POST".equals(request.method)) {
            return null;
        }
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        JsonObject liveQa = liveQa(eventOid, sessionOid);
        JsonObject attributes = attributes(request.body);
        String body = attributes != null && attributes.has("body") ? attributes.get("body").getAsString().trim() : "";
        if (liveQa == null || !liveQa.has("active") || !liveQa.get("active").getAsBoolean() || body.isEmpty()) {
            return CompassStubServer.Response.json(422, CompassStubServer.error("unprocessable", "the session takes no question now"));
        }
        JsonObject question = new JsonObject();
        question.addProperty("type", "questions");
        question.addProperty("id", UUID.randomUUID().toString());
        JsonObject kept = new JsonObject();
        kept.addProperty("body", body);
        kept.add("asker", grant.user.get("ident"));
        question.add("attributes", kept);
        asked.add(question);
        JsonObject json = new JsonObject();
        json.add("data", question);
        return CompassStubServer.Response.json(201, json);
    }

    private CompassStubServer.Response userPhotos(CompassStubServer.Request request, String eventOid, String sessionOid) {
        if (data.accessGrant(request.header("Access-Token")) == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        JsonArray photos = new JsonArray();
        for (JsonElement element : list(eventOid, "user_photos")) {
            JsonObject photo = element.getAsJsonObject();
            if (!sessionOid.equals(photo.get("entity_oid").getAsString())) {
                continue;
            }
            String url = request.baseUrl + "/assets/events/" + eventOid + "/photos/" + photo.get("oid").getAsString() + ".png";
            JsonObject json = new JsonObject();
            json.add("oid", photo.get("oid"));
            json.addProperty("asset_url", url);
            json.addProperty("asset_path", "");
            json.addProperty("asset_thumb_url", url);
            json.addProperty("asset_thumb_path", "");
            json.add("caption", photo.get("caption"));
            json.addProperty("entity_oid", sessionOid);
            json.addProperty("entity_type", "activities");
            json.add("created_at", photo.get("created_at"));
            json.add("updated_at", photo.get("created_at"));
            photos.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("photos", photos);
        return CompassStubServer.Response.json(200, json);
    }

    private CompassStubServer.Response extras(String eventOid, String activityOids) {
        List<String> oids = activityOids == null ? new ArrayList<>() : Arrays.asList(activityOids.split("'"));
        JsonArray result = new JsonArray();
        for (JsonElement session : list(eventOid, "sessions")) {
            if (oids.contains(session.getAsJsonObject().get("oid").getAsString())) {
                JsonObject item = new JsonObject();
                item.add("activity", session);
                result.add(item);
            }
        }
        return CompassStubServer.Response.json(200, result);
    }

    /** A PNG of one colour, the colour taken from the name (so each photo has its own). */
    private static CompassStubServer.Response png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(name.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new CompassStubServer.Response(200, "image/png", bytes.toByteArray());
    }

    private JsonObject liveQa(String eventOid, String sessionOid) {
        for (JsonElement session : list(eventOid, "sessions")) {
            JsonObject row = session.getAsJsonObject();
            if (sessionOid.equals(row.get("oid").getAsString()) && row.has("live_qa")) {
                return row.getAsJsonObject("live_qa");
            }
        }
        return null;
    }

    private JsonArray list(String eventOid, String name) {
        JsonObject content = data.content(eventOid);
        return content != null && content.has(name) ? content.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject attributes(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.getAsJsonObject("data").getAsJsonObject("attributes");
        } catch (RuntimeException e) {
            return null;
        }
    }
}
