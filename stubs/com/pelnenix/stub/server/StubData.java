// Data of the Compass server stand-in: the events, users and app versions of its data folder (stubs/compass-data,
// or system property compass.stub.data), and what clients leave with it at run time (codes, tokens), in memory.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubData {
    /** Access tokens live this long (ms); refresh tokens a day. */
    static final long ACCESS_TOKEN_LIFETIME = 60 * 60 * 1000L;
    static final long REFRESH_TOKEN_LIFETIME = 24 * 60 * 60 * 1000L;

    private final File dir;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    /** Who was granted access (to which event, if any) and until when. */
    static final class Grant {
        final JsonObject user;
        final String eventOid;
        final long expires;

        Grant(JsonObject user, String eventOid, long expires) {
            this.user = user;
            this.eventOid = eventOid;
            this.expires = expires;
        }

        boolean isValid() {
            return System.currentTimeMillis() < expires;
        }
    }

    StubData(File dir) {
        this.dir = dir;
    }

    static File defaultDataDir() {
        return new File(System.getProperty("compass.stub.data", "stubs/compass-data"));
    }

    /** All events of the data folder (their event.json), in no particular order. */
    List<JsonObject> events() {
        List<JsonObject> events = new ArrayList<>();
        File[] eventDirs = new File(dir, "events").listFiles(File::isDirectory);
        if (eventDirs != null) {
            for (File eventDir : eventDirs) {
                events.add(readObject(new File(eventDir, "event.json")));
            }
        }
        return events;
    }

    /** The event's event.json, or null if there is no such event. */
    JsonObject event(String oid) {
        File file = new File(dir, "events/" + oid + "/event.json");
        return isSafeName(oid) && file.isFile() ? readObject(file) : null;
    }

    /** The polling server's surveys: polling.json of the data folder. */
    JsonObject polling() {
        return readObject(new File(dir, "polling.json"));
    }

    /** The event's folder of the data folder (the files its data names, e.g. images). */
    File eventDir(String oid) {
        return new File(dir, "events/" + oid);
    }

    /** The event's theme.json (urls pointing at the server), or null. */
    JsonObject theme(String oid, String baseUrl) {
        File file = new File(dir, "events/" + oid + "/theme.json");
        return isSafeName(oid) && file.isFile() ? withBase(readObject(file), baseUrl) : null;
    }

    /** The event's content (sessions, people, locations, maps, pages), or null. */
    JsonObject content(String oid) {
        File file = new File(dir, "events/" + oid + "/content.json");
        return isSafeName(oid) && file.isFile() ? readObject(file) : null;
    }

    JsonObject user(String email) {
        for (JsonElement user : readObject(new File(dir, "users.json")).getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The status of the app version with this check key, or null if unknown. */
    JsonObject version(String key) {
        JsonElement version = readObject(new File(dir, "versions.json")).get(key);
        return version != null && version.isJsonObject() ? version.getAsJsonObject() : null;
    }

    String newCode(JsonObject user, String eventOid) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(user, eventOid, System.currentTimeMillis() + 10 * 60 * 1000L));
        return code;
    }

    /** Exchanges the code (once) for a grant, or null if it is unknown or expired. */
    Grant redeemCode(String code) {
        Grant grant = code == null ? null : codes.remove(code);
        return grant != null && grant.isValid() ? grant : null;
    }

    /** Issues a new access token (and refresh token) for the grant: {access_token, refresh_token}. */
    String[] issueTokens(Grant grant) {
        long now = System.currentTimeMillis();
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Grant(grant.user, grant.eventOid, now + ACCESS_TOKEN_LIFETIME));
        refreshTokens.put(refreshToken, new Grant(grant.user, grant.eventOid, now + REFRESH_TOKEN_LIFETIME));
        return new String[]{accessToken, refreshToken};
    }

    /** The grant of a valid access token, else null. */
    Grant accessGrant(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant != null && grant.isValid() ? grant : null;
    }

    /** The grant of a valid refresh token, else null. */
    Grant refreshGrant(String refreshToken) {
        Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
        return grant != null && grant.isValid() ? grant : null;
    }

    /** A new access token for the refresh grant. */
    String refreshAccessToken(Grant grant) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Grant(grant.user, grant.eventOid, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME));
        return accessToken;
    }

    /** Ends the session of the access token: it and the refresh tokens of its user are no longer accepted. */
    void revoke(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.remove(accessToken);
        if (grant != null) {
            refreshTokens.values().removeIf(refresh -> refresh.user.get("oid").equals(grant.user.get("oid")));
        }
    }

    private static boolean isSafeName(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]+");
    }

    private static JsonObject readObject(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** The json with "{base}" in its strings replaced by the server's base url. */
    static JsonObject withBase(JsonObject json, String baseUrl) {
        return JsonParser.parseString(json.toString().replace("{base}", baseUrl)).getAsJsonObject();
    }

    static JsonArray array(List<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }
}
