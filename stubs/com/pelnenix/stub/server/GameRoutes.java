// Stand-in for the event game server (cc_game_host, https://<host>/games/<event>/...): the game settings of an event
// (events/<oid>/game.json of the data folder: achievements, categories, rule_actions), players (anonymous, local to
// remote, an anonymous player merged into a logged-in user's), their visibility and opt-out, the player actions
// (scored by the event's rule_actions: `times` actions of a trigger complete the achievement and add its points) and
// the leaderboard. Players and their actions are kept in memory, one game state per server, starting from the players
// of game.json.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

final class GameRoutes {
    private static final Map<StubData, GameRoutes> ROUTES = new WeakHashMap<>();
    private static final int LEADERBOARD_SIZE = 10;

    private final StubData data;
    private final File dataDir;
    /** Events whose game.json players have been added. */
    private final Set<String> seeded = new HashSet<>();
    /** Players by uuid. */
    private final Map<String, Player> players = new LinkedHashMap<>();

    /** A player of an event's game: anonymous (with its token) or a user's. */
    private static final class Player {
        final String eventOid;
        final String uuid;
        String anonymousToken;
        JsonObject user;
        boolean playerVisible = true;
        boolean optedOut;
        /** Actions done per rule action (index in the game's rule_actions). */
        final Map<Integer, Integer> done = new LinkedHashMap<>();
        final Set<String> actionUuids = new HashSet<>();
        final List<JsonElement> actions = new ArrayList<>();

        Player(String eventOid, String uuid) {
            this.eventOid = eventOid;
            this.uuid = uuid;
        }

        boolean isVisible() {
            return user != null && playerVisible && !optedOut;
        }
    }

    private GameRoutes(StubData data, File dataDir) {
        this.data = data;
        this.dataDir = dataDir;
    }

    /** The game state of the server with this data (made on first use; game settings from the default data folder). */
    static synchronized GameRoutes of(StubData data) {
        GameRoutes routes = ROUTES.get(data);
        if (routes == null) {
            routes = new GameRoutes(data, StubData.defaultDataDir());
            ROUTES.put(data, routes);
        }
        return routes;
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        if (!request.path.startsWith("/games/")) {
            return null;
        }
        Matcher m = request.match(request.method, "/games/([^/]+)(/.*)");
        JsonObject event = m != null ? event(m.group(1)) : null;
        JsonObject file = event != null ? gameFile(event.get("oid").getAsString()) : null;
        if (file == null) {
            return error(404, "not_found", "no game for " + request.path);
        }
        String eventOid = event.get("oid").getAsString();
        JsonObject game = file.getAsJsonObject("game");
        if (seeded.add(eventOid) && file.has("players")) {
            seed(eventOid, game, file.getAsJsonArray("players"));
        }
        String base = "/games/" + m.group(1);

        if (request.match("GET", base + "/settings") != null) {
            JsonObject json = new JsonObject();
            json.add("game", game);
            return CompassStubServer.Response.json(200, json);
        }
        if (request.match("POST", base + "/players") != null) {
            return create(request, eventOid, game);
        }
        if (request.match("GET", base + "/leaderboard") != null) {
            return leaderboard(request, eventOid, game);
        }
        Matcher player = request.match(request.method, base + "/players/([^/]+)(/actions)?");
        if (player == null) {
            return null;
        }
        Player target = players.get(player.group(1));
        Player caller = caller(request, eventOid);
        if (caller == null) {
            return error(401, "unauthorized", "missing or invalid token");
        }
        if (target == null || target != caller) {
            return error(target == null ? 404 : 403, "not_found", "no player " + player.group(1) + " of yours");
        }
        boolean actions = player.group(2) != null;
        JsonObject body = body(request);
        if (!actions && "PUT".equals(request.method)) {
            JsonObject settings = body.has("player") ? body.getAsJsonObject("player") : new JsonObject();
            if (settings.has("player_visible")) {
                target.playerVisible = settings.get("player_visible").getAsBoolean();
            }
            if (settings.has("game_opt_out")) {
                target.optedOut = settings.get("game_opt_out").getAsBoolean();
            }
        } else if (actions && "POST".equals(request.method)) {
            JsonArray posted = body.has("player_actions") ? body.getAsJsonArray("player_actions") : new JsonArray();
            for (JsonElement action : posted) {
                count(target, game, action.getAsJsonObject());
            }
        } else if (actions && "DELETE".equals(request.method)) {
            target.done.clear();
            target.actionUuids.clear();
            target.actions.clear();
        } else if (actions || !"GET".equals(request.method)) {
            return null;
        }
        return playerResponse(target, game);
    }

    /** POST players: {} anonymous, {player: {uuid, ...}} local to remote, {player: {anonymous_access_token}} merge. */
    private CompassStubServer.Response create(CompassStubServer.Request request, String eventOid, JsonObject game) {
        JsonObject posted = body(request).has("player") ? body(request).getAsJsonObject("player") : new JsonObject();
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        Player own = grant != null ? userPlayer(eventOid, grant.user) : null;

        if (posted.has("anonymous_access_token")) {
            if (grant == null) {
                return error(401, "unauthorized", "merging needs a logged-in user");
            }
            Player anonymous = anonymousPlayer(eventOid, string(posted, "anonymous_access_token"));
            if (anonymous == null) {
                return error(404, "not_found", "no anonymous player with that token");
            }
            if (own == null) {
                anonymous.user = grant.user;
                anonymous.anonymousToken = null;
                return playerResponse(anonymous, game);
            }
            JsonArray rules = game.getAsJsonArray("rule_actions");
            for (Map.Entry<Integer, Integer> done : anonymous.done.entrySet()) {
                int times = rules.get(done.getKey()).getAsJsonObject().get("times").getAsInt();
                own.done.put(done.getKey(), Math.min(times, own.done.getOrDefault(done.getKey(), 0) + done.getValue()));
            }
            own.actions.addAll(anonymous.actions);
            own.actionUuids.addAll(anonymous.actionUuids);
            players.remove(anonymous.uuid);
            return playerResponse(own, game);
        }
        if (own != null) {
            return playerResponse(own, game);
        }
        String uuid = string(posted, "uuid");
        Player player = uuid != null ? players.get(uuid) : null;
        if (player == null) {
            player = new Player(eventOid, uuid != null ? uuid : UUID.randomUUID().toString());
            if (posted.has("player_visible")) {
                player.playerVisible = posted.get("player_visible").getAsBoolean();
            }
            if (posted.has("game_opt_out")) {
                player.optedOut = posted.get("game_opt_out").getAsBoolean();
            }
            if (grant != null) {
                player.user = grant.user;
            } else {
                player.anonymousToken = UUID.randomUUID().toString();
            }
            players.put(player.uuid, player);
        }
        return playerResponse(player, game);
    }

    /** Records the action once (by its uuid) and counts it for each rule action of its trigger not yet done. */
    private static void count(Player player, JsonObject game, JsonObject action) {
        if (!player.actionUuids.add(string(action, "uuid"))) {
            return;
        }
        player.actions.add(action);
        JsonArray rules = game.getAsJsonArray("rule_actions");
        for (int i = 0; i < rules.size(); i++) {
            JsonObject rule = rules.get(i).getAsJsonObject();
            if (string(rule, "trigger_name").equals(string(action, "trigger_name"))) {
                player.done.put(i, Math.min(rule.get("times").getAsInt(), player.done.getOrDefault(i, 0) + 1));
            }
        }
    }

    /** The points of the achievements all of whose rule actions the player has done. */
    private static int score(Player player, JsonObject game) {
        JsonArray rules = game.getAsJsonArray("rule_actions");
        int score = 0;
        for (JsonElement achievement : game.getAsJsonArray("achievements")) {
            String uid = string(achievement.getAsJsonObject(), "uid");
            boolean completed = false;
            for (int i = 0; i < rules.size(); i++) {
                JsonObject rule = rules.get(i).getAsJsonObject();
                if (uid.equals(string(rule, "achievement_uid"))) {
                    completed = player.done.getOrDefault(i, 0) >= rule.get("times").getAsInt();
                    if (!completed) {
                        break;
                    }
                }
            }
            score += completed ? achievement.getAsJsonObject().get("points").getAsInt() : 0;
        }
        return score;
    }

    /** 1 + the number of visible players of the event with a higher score; null if the player is not visible. */
    private Integer rank(Player player, JsonObject game) {
        if (!player.isVisible()) {
            return null;
        }
        int score = score(player, game);
        int rank = 1;
        for (Player other : players.values()) {
            if (other.eventOid.equals(player.eventOid) && other.isVisible() && score(other, game) > score) {
                rank++;
            }
        }
        return rank;
    }

    private CompassStubServer.Response playerResponse(Player player, JsonObject game) {
        JsonObject json = new JsonObject();
        json.addProperty("event_oid", player.eventOid);
        json.addProperty("uuid", player.uuid);
        json.addProperty("anonymous_access_token", player.anonymousToken);
        json.addProperty("rank", rank(player, game));
        json.addProperty("score", score(player, game));
        json.addProperty("player_visible", player.playerVisible);
        json.addProperty("visible", player.isVisible());
        json.addProperty("game_opt_out", player.optedOut);
        JsonArray progress = new JsonArray();
        JsonArray rules = game.getAsJsonArray("rule_actions");
        for (int i = 0; i < rules.size(); i++) {
            JsonObject rule = rules.get(i).getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("achievement_uid", rule.get("achievement_uid"));
            item.add("trigger_name", rule.get("trigger_name"));
            item.add("total", rule.get("times"));
            item.addProperty("completed", player.done.getOrDefault(i, 0));
            progress.add(item);
        }
        json.add("progress", progress);
        JsonObject response = new JsonObject();
        response.add("player", json);
        return CompassStubServer.Response.json(200, response);
    }

    /** {players: the top visible players, me: the caller's player}. */
    private CompassStubServer.Response leaderboard(CompassStubServer.Request request, String eventOid, JsonObject game) {
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        Player me = caller(request, eventOid);
        if (me == null && grant == null) {
            return error(401, "unauthorized", "missing or invalid token");
        }
        List<Player> ranked = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.eventOid.equals(eventOid) && player.isVisible()) {
                ranked.add(player);
            }
        }
        ranked.sort((first, second) -> score(second, game) - score(first, game));
        JsonArray top = new JsonArray();
        for (Player player : ranked.subList(0, Math.min(LEADERBOARD_SIZE, ranked.size()))) {
            top.add(leaderboardEntry(player, player.user, game));
        }
        JsonObject meJson = me != null ? leaderboardEntry(me, me.user, game) : leaderboardEntry(null, grant.user, game);
        meJson.addProperty("visible", me != null && me.isVisible());
        JsonObject json = new JsonObject();
        json.add("players", top);
        json.add("me", meJson);
        return CompassStubServer.Response.json(200, json);
    }

    private JsonObject leaderboardEntry(Player player, JsonObject user, JsonObject game) {
        JsonObject entry = new JsonObject();
        entry.add("oid", user != null ? user.get("oid") : JsonNull.INSTANCE);
        entry.add("name", user != null ? user.get("display_name") : JsonNull.INSTANCE);
        entry.add("avatar_url", JsonNull.INSTANCE);
        entry.addProperty("rank", player != null ? rank(player, game) : null);
        entry.addProperty("score", player != null ? score(player, game) : 0);
        return entry;
    }

    /** The player of the request's Access-Token: the logged-in user's in the event, or the anonymous one. */
    private Player caller(CompassStubServer.Request request, String eventOid) {
        String token = request.header("Access-Token");
        StubData.Grant grant = data.accessGrant(token);
        return grant != null ? userPlayer(eventOid, grant.user) : anonymousPlayer(eventOid, token);
    }

    private Player userPlayer(String eventOid, JsonObject user) {
        for (Player player : players.values()) {
            if (player.eventOid.equals(eventOid) && player.user != null && player.user.get("oid").equals(user.get("oid"))) {
                return player;
            }
        }
        return null;
    }

    private Player anonymousPlayer(String eventOid, String token) {
        for (Player player : players.values()) {
            if (player.eventOid.equals(eventOid) && token != null && token.equals(player.anonymousToken)) {
                return player;
            }
        }
        return null;
    }

    /** The event of the oid or short name. */
    private JsonObject event(String id) {
        JsonObject event = data.event(id);
        if (event == null) {
            for (JsonObject candidate : data.events()) {
                if (id.equals(string(candidate, "short_name"))) {
                    return candidate;
                }
            }
        }
        return event;
    }

    /** Players who played before (game.json "players": {user: {oid, display_name}, uuid, actions}). */
    private void seed(String eventOid, JsonObject game, JsonArray seeds) {
        for (JsonElement seed : seeds) {
            Player player = new Player(eventOid, string(seed.getAsJsonObject(), "uuid"));
            player.user = seed.getAsJsonObject().getAsJsonObject("user");
            for (JsonElement action : seed.getAsJsonObject().getAsJsonArray("actions")) {
                count(player, game, action.getAsJsonObject());
            }
            players.put(player.uuid, player);
        }
    }

    /** The event's game file (events/<oid>/game.json: {game: settings, players: seeds}), or null if it has no game. */
    private JsonObject gameFile(String eventOid) throws IOException {
        File file = new File(dataDir, "events/" + eventOid + "/game.json");
        if (!file.isFile()) {
            return null;
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject body(CompassStubServer.Request request) {
        JsonElement body = request.body.isEmpty() ? null : JsonParser.parseString(request.body);
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static CompassStubServer.Response error(int status, String code, String message) {
        return CompassStubServer.Response.json(status, CompassStubServer.error(code, message));
    }
}
