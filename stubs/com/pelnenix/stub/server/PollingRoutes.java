// Stand-in for the survey polling server (survey_polling_server / settings.json "polling", https://<host>/polling/):
// a survey's state and questions (GET /polling/surveys/<id>, from polling.json of the data folder) and its
// responses (POST /polling/surveys/<id>/responses keeps the posted response, 409 once the survey is closed; GET
// answers those kept), in memory, one polling state per server.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

final class PollingRoutes {
    private static final Map<StubData, PollingRoutes> ROUTES = new WeakHashMap<>();

    private final JsonObject surveys;
    /** Responses kept per survey id. */
    private final Map<String, JsonArray> responses = new LinkedHashMap<>();

    private PollingRoutes(JsonObject surveys) {
        this.surveys = surveys;
    }

    /** The polling state of the server with this data (made on first use, from its data folder's surveys). */
    static synchronized PollingRoutes of(StubData data) {
        PollingRoutes routes = ROUTES.get(data);
        if (routes == null) {
            routes = new PollingRoutes(data.polling().getAsJsonObject("surveys"));
            ROUTES.put(data, routes);
        }
        return routes;
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) {
        Matcher m = request.match(request.method, "/polling/surveys/([0-9]+)(/responses)?");
        if (m == null || !surveys.has(m.group(1))) {
            return null;
        }
        String id = m.group(1);
        JsonObject survey = surveys.getAsJsonObject(id);
        JsonArray kept = responses.computeIfAbsent(id, key -> new JsonArray());
        if (m.group(2) == null && "GET".equals(request.method)) {
            JsonObject json = survey.deepCopy();
            json.addProperty("id", Long.parseLong(id));
            return CompassStubServer.Response.json(200, json);
        } else if (m.group(2) != null && "GET".equals(request.method)) {
            return CompassStubServer.Response.json(200, kept);
        } else if (m.group(2) != null && "POST".equals(request.method)) {
            if (!"open".equals(survey.get("state").getAsString())) {
                return CompassStubServer.Response.json(409, CompassStubServer.error("closed", "survey " + id + " is closed"));
            }
            JsonObject response = JsonParser.parseString(request.body).getAsJsonObject();
            kept.add(response);
            return CompassStubServer.Response.json(201, response);
        }
        return null;
    }
}
