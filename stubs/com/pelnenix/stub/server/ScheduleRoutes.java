// Compass server stand-in, the user's schedule (client/v3/user/events/<event>/...): schedule items of the user's own
// and appointments with their invitees (create, edit, delete, invite, accept/decline), and registration for
// sessions (scheduled_activities) with their capacity. Answers from the event's content.json (its "sessions": a
// "seats" count makes a session limited, 0 seats means full; "registration": "pending" answers pending first, to be
// polled, "expired" answers expired; its "appointments": invitations that are there from the start) and from what
// users post (kept in memory). Every call needs a valid Access-Token. The user aggregate
// (client/v3/user/event/<event>/aggregate) is answered here with its schedule parts unless another route answers it.
// DELETE /admin/events/<event>/schedule puts the event's schedule back as its data has it (tests start from there).
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

final class ScheduleRoutes {
    private static final Map<StubData, ScheduleRoutes> ROUTES = new WeakHashMap<>();
    private static final String BASE = "/client/v3/user/events/([^/]+)/";

    private final StubData data;
    /** event oid -> schedule item oid -> item (with "owner" and "invitees") */
    private final Map<String, Map<String, JsonObject>> items = new LinkedHashMap<>();
    /** event oid -> scheduled activity oid -> registration {oid, activity_oid, ident} */
    private final Map<String, Map<String, JsonObject>> registrations = new LinkedHashMap<>();
    /** status request id -> pending request {event_oid, activity_oid, ident} */
    private final Map<String, JsonObject> pending = new LinkedHashMap<>();

    private ScheduleRoutes(StubData data) {
        this.data = data;
    }

    static synchronized ScheduleRoutes of(StubData data) {
        ScheduleRoutes routes = ROUTES.get(data);
        if (routes == null) {
            routes = new ScheduleRoutes(data);
            ROUTES.put(data, routes);
        }
        return routes;
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) {
        Matcher m = request.match("DELETE", "/admin/events/([^/]+)/schedule");
        if (m != null && data.event(m.group(1)) != null) {
            items.remove(m.group(1));
            registrations.remove(m.group(1));
            pending.clear();
            return CompassStubServer.Response.json(200, new JsonObject());
        }
        m = request.match(request.method, BASE + "(schedule_items|scheduled_activities)(/.*)?");
        if (m == null) {
            m = request.match("GET", "/client/v3/user/event/([^/]+)/aggregate");
            StubData.Grant grant = m != null ? data.accessGrant(request.header("Access-Token")) : null;
            if (m == null || grant == null || data.event(m.group(1)) == null) {
                return m == null ? null : error(401, "unauthorized", "log in to the event first");
            }
            // the user aggregate; only its schedule parts are kept here
            JsonObject aggregate = aggregate(m.group(1), grant.user.get("ident").getAsString());
            for (String other : new String[]{"bookmarks", "notes", "ratings", "photos", "checkins", "deleted_items"}) {
                aggregate.add(other, new JsonArray());
            }
            return CompassStubServer.Response.json(200, wrap("aggregate", aggregate));
        }
        String eventOid = m.group(1);
        if (data.event(eventOid) == null) {
            return error(404, "not_found", "no event " + eventOid);
        }
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return error(401, "unauthorized", "log in first");
        }
        String ident = grant.user.get("ident").getAsString();
        Matcher p;
        if ((p = request.match("GET", BASE + "schedule_items")) != null) {
            return CompassStubServer.Response.json(200, aggregate(eventOid, ident));
        } else if ((p = request.match("POST", BASE + "schedule_items")) != null) {
            return createItem(eventOid, ident, body(request).getAsJsonObject("schedule_item"));
        } else if ((p = request.match("PUT", BASE + "schedule_items/([^/]+)")) != null) {
            return updateItem(eventOid, ident, p.group(2), body(request).getAsJsonObject("schedule_item"));
        } else if ((p = request.match("DELETE", BASE + "schedule_items/([^/]+)")) != null) {
            return deleteItem(eventOid, ident, p.group(2));
        } else if ((p = request.match("POST", BASE + "schedule_items/([^/]+)/invitees")) != null) {
            return addInvitees(eventOid, ident, p.group(2), body(request).getAsJsonArray("schedule_item_invitees"));
        } else if ((p = request.match("PUT", BASE + "schedule_items/([^/]+)/invitees/([^/]+)")) != null) {
            return answer(eventOid, ident, p.group(2), decode(p.group(3)), body(request).get("state").getAsString());
        } else if ((p = request.match("POST", BASE + "scheduled_activities")) != null) {
            return register(request, eventOid, ident, body(request).get("activity_oid").getAsString());
        } else if ((p = request.match("GET", BASE + "scheduled_activities/requests/([^/]+)")) != null) {
            return poll(eventOid, ident, p.group(2));
        } else if ((p = request.match("DELETE", BASE + "scheduled_activities/([^/]+)")) != null) {
            return unregister(eventOid, ident, p.group(2));
        }
        return error(405, "not_allowed", request.method + " " + request.path);
    }

    // ============================================================================================
    // Schedule items and invitations

    /** The event's items, seeded with the appointments of its content.json on first use. */
    private Map<String, JsonObject> items(String eventOid) {
        Map<String, JsonObject> eventItems = items.get(eventOid);
        if (eventItems == null) {
            eventItems = new LinkedHashMap<>();
            items.put(eventOid, eventItems);
            JsonObject content = data.content(eventOid);
            JsonArray seeds = content != null && content.has("appointments") ? content.getAsJsonArray("appointments") : new JsonArray();
            for (JsonElement seed : seeds) {
                JsonObject appointment = seed.getAsJsonObject().deepCopy();
                String organizer = appointment.remove("organizer").getAsString();
                JsonArray invitees = new JsonArray();
                invitees.add(invitee(appointment.get("oid").getAsString(), organizer, "accepted", true));
                for (JsonElement invited : appointment.remove("invitees").getAsJsonArray()) {
                    JsonObject i = invited.getAsJsonObject();
                    invitees.add(invitee(appointment.get("oid").getAsString(), i.get("ident").getAsString(), i.get("state").getAsString(), false));
                }
                appointment.addProperty("owner", organizer);
                appointment.addProperty("updated_at", timestamp());
                appointment.add("invitees", invitees);
                eventItems.put(appointment.get("oid").getAsString(), appointment);
            }
        }
        return eventItems;
    }

    private static JsonObject invitee(String itemOid, String ident, String state, boolean organizer) {
        JsonObject invitee = new JsonObject();
        invitee.addProperty("oid", itemOid + "-" + ident.replaceAll("[^A-Za-z0-9]+", ""));
        invitee.addProperty("schedule_item_oid", itemOid);
        invitee.addProperty("ident", ident);
        invitee.addProperty("state", state);
        invitee.addProperty("is_organizer", organizer);
        invitee.addProperty("created_at", timestamp());
        invitee.addProperty("updated_at", timestamp());
        return invitee;
    }

    private static boolean isInvited(JsonObject item, String ident) {
        for (JsonElement invitee : item.getAsJsonArray("invitees")) {
            if (ident.equals(invitee.getAsJsonObject().get("ident").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's items and invitations of the event, as the user aggregate carries them:
     * {schedule_items: [{schedule_item}], schedule_item_invitees: [{schedule_item_invitee}]}.
     */
    synchronized JsonObject aggregate(String eventOid, String ident) {
        JsonArray scheduleItems = new JsonArray();
        JsonArray invitees = new JsonArray();
        for (JsonObject item : items(eventOid).values()) {
            if (!ident.equals(item.get("owner").getAsString()) && !isInvited(item, ident)) {
                continue;
            }
            scheduleItems.add(wrap("schedule_item", publicItem(item, ident)));
            for (JsonElement invitee : item.getAsJsonArray("invitees")) {
                invitees.add(wrap("schedule_item_invitee", invitee));
            }
        }
        for (JsonObject registration : registrations(eventOid).values()) {
            if (ident.equals(registration.get("ident").getAsString())) {
                scheduleItems.add(wrap("schedule_item", scheduledActivity(eventOid, registration)));
            }
        }
        JsonObject json = new JsonObject();
        json.add("schedule_items", scheduleItems);
        json.add("schedule_item_invitees", invitees);
        return json;
    }

    /** The item as its user sees it: without the owner and invitees; the owner may edit and delete it. */
    private static JsonObject publicItem(JsonObject item, String ident) {
        JsonObject copy = item.deepCopy();
        copy.remove("owner");
        copy.remove("invitees");
        if (!copy.has("activity_oid")) {
            copy.add("activity_oid", JsonNull.INSTANCE);
        }
        JsonArray actions = new JsonArray();
        if (ident.equals(item.get("owner").getAsString())) {
            actions.add("edit");
            actions.add("delete");
        } else {
            actions.add("accept");
            actions.add("decline");
        }
        copy.add("available_actions", actions);
        return copy;
    }

    private CompassStubServer.Response createItem(String eventOid, String ident, JsonObject item) {
        if (item == null || !item.has("name") || item.get("name").isJsonNull()) {
            return error(422, "invalid", "a schedule item needs a name");
        }
        String oid = item.has("oid") && !item.get("oid").isJsonNull() ? item.get("oid").getAsString() : UUID.randomUUID().toString();
        if (items(eventOid).containsKey(oid)) {
            return error(409, "exists", "schedule item " + oid + " exists");
        }
        JsonObject stored = fields(item);
        stored.addProperty("oid", oid);
        stored.addProperty("owner", ident);
        stored.addProperty("updated_at", timestamp());
        stored.add("invitees", new JsonArray());
        items(eventOid).put(oid, stored);
        return CompassStubServer.Response.json(201, wrap("schedule_item", publicItem(stored, ident)));
    }

    private CompassStubServer.Response updateItem(String eventOid, String ident, String oid, JsonObject item) {
        JsonObject stored = items(eventOid).get(oid);
        if (stored == null) {
            return error(404, "not_found", "no schedule item " + oid);
        }
        if (!ident.equals(stored.get("owner").getAsString())) {
            return error(403, "forbidden", "only its organizer edits " + oid);
        }
        for (Map.Entry<String, JsonElement> field : fields(item).entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        stored.addProperty("updated_at", timestamp());
        return CompassStubServer.Response.json(200, wrap("schedule_item", publicItem(stored, ident)));
    }

    private CompassStubServer.Response deleteItem(String eventOid, String ident, String oid) {
        JsonObject stored = items(eventOid).get(oid);
        if (stored == null) {
            return error(404, "not_found", "no schedule item " + oid);
        }
        if (!ident.equals(stored.get("owner").getAsString())) {
            return error(403, "forbidden", "only its organizer deletes " + oid);
        }
        items(eventOid).remove(oid);
        return CompassStubServer.Response.json(200, new JsonObject());
    }

    private CompassStubServer.Response addInvitees(String eventOid, String ident, String oid, JsonArray invitees) {
        JsonObject stored = items(eventOid).get(oid);
        if (stored == null) {
            return error(404, "not_found", "no schedule item " + oid);
        }
        if (!ident.equals(stored.get("owner").getAsString())) {
            return error(403, "forbidden", "only its organizer invites to " + oid);
        }
        for (JsonElement element : invitees != null ? invitees : new JsonArray()) {
            JsonObject invitee = element.getAsJsonObject();
            String invited = invitee.get("ident").getAsString();
            if (!isInvited(stored, invited)) {
                boolean organizer = invited.equals(ident);
                JsonObject added = invitee(oid, invited, organizer ? "accepted" : "pending", organizer);
                if (invitee.has("oid") && !invitee.get("oid").isJsonNull()) {
                    added.add("oid", invitee.get("oid"));
                }
                stored.getAsJsonArray("invitees").add(added);
            }
        }
        JsonObject json = new JsonObject();
        json.add("schedule_item_invitees", stored.getAsJsonArray("invitees"));
        return CompassStubServer.Response.json(201, json);
    }

    private CompassStubServer.Response answer(String eventOid, String ident, String oid, String invitedIdent, String state) {
        JsonObject stored = items(eventOid).get(oid);
        if (stored == null) {
            return error(404, "not_found", "no schedule item " + oid);
        }
        if (!ident.equals(invitedIdent)) {
            return error(403, "forbidden", "users answer their own invitations");
        }
        if (!"accepted".equals(state) && !"declined".equals(state)) {
            return error(422, "invalid", "state must be accepted or declined");
        }
        for (JsonElement element : stored.getAsJsonArray("invitees")) {
            JsonObject invitee = element.getAsJsonObject();
            if (ident.equals(invitee.get("ident").getAsString())) {
                invitee.addProperty("state", state);
                invitee.addProperty("updated_at", timestamp());
                return CompassStubServer.Response.json(200, wrap("schedule_item_invitee", invitee));
            }
        }
        return error(404, "not_found", "not invited to " + oid);
    }

    /** The item's fields the client may set (not its owner, invitees or actions). */
    private static JsonObject fields(JsonObject item) {
        JsonObject fields = new JsonObject();
        for (String name : new String[]{"name", "location", "note", "start_datetime", "end_datetime", "appointment_type",
                "entity_table_name", "entity_record_oid", "is_mandatory"}) {
            if (item != null && item.has(name)) {
                fields.add(name, item.get(name));
            }
        }
        return fields;
    }

    // ============================================================================================
    // Session registration

    private Map<String, JsonObject> registrations(String eventOid) {
        Map<String, JsonObject> eventRegistrations = registrations.get(eventOid);
        if (eventRegistrations == null) {
            eventRegistrations = new LinkedHashMap<>();
            registrations.put(eventOid, eventRegistrations);
        }
        return eventRegistrations;
    }

    private JsonObject session(String eventOid, String sessionOid) {
        JsonObject content = data.content(eventOid);
        for (JsonElement session : content != null && content.has("sessions") ? content.getAsJsonArray("sessions") : new JsonArray()) {
            if (sessionOid.equals(session.getAsJsonObject().get("oid").getAsString())) {
                return session.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject registrationOf(String eventOid, String sessionOid, String ident) {
        for (JsonObject registration : registrations(eventOid).values()) {
            if (sessionOid.equals(registration.get("activity_oid").getAsString()) && ident.equals(registration.get("ident").getAsString())) {
                return registration;
            }
        }
        return null;
    }

    private CompassStubServer.Response register(CompassStubServer.Request request, String eventOid, String ident, String sessionOid) {
        JsonObject session = session(eventOid, sessionOid);
        if (session == null) {
            return CompassStubServer.Response.json(200, reservation("register", "failed", sessionOid, null, "session_not_found"));
        }
        String registration = session.has("registration") ? session.get("registration").getAsString() : "";
        if ("expired".equals(registration)) {
            return CompassStubServer.Response.json(200, reservation("register", "expired", sessionOid, null, null));
        }
        if ("pending".equals(registration)) {
            String requestId = UUID.randomUUID().toString();
            JsonObject waiting = new JsonObject();
            waiting.addProperty("activity_oid", sessionOid);
            waiting.addProperty("ident", ident);
            pending.put(requestId, waiting);
            JsonObject json = reservation("register", "pending", sessionOid, null, null);
            JsonObject statusData = new JsonObject();
            statusData.addProperty("status_url", request.baseUrl + "/client/v3/user/events/" + eventOid + "/scheduled_activities/requests/" + requestId);
            JsonArray schedule = new JsonArray();
            schedule.add(100);
            schedule.add(500);
            statusData.add("status_poll_schedule", schedule);
            SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            zulu.setTimeZone(TimeZone.getTimeZone("UTC"));
            statusData.addProperty("expires_at", zulu.format(new Date(System.currentTimeMillis() + 60_000L)));
            json.add("status_data", statusData);
            return CompassStubServer.Response.json(200, json);
        }
        return CompassStubServer.Response.json(200, registerNow(eventOid, ident, session));
    }

    /** Registers the user if the session has room: success, or failed with session_full / already_registered. */
    private JsonObject registerNow(String eventOid, String ident, JsonObject session) {
        String sessionOid = session.get("oid").getAsString();
        JsonObject existing = registrationOf(eventOid, sessionOid, ident);
        if (existing != null) {
            JsonObject json = reservation("register", "failed", sessionOid, existing.get("oid").getAsString(), "already_registered");
            json.add("scheduled_activity", scheduledActivity(eventOid, existing));
            return json;
        }
        if (session.has("seats")) {
            int taken = 0;
            for (JsonObject registration : registrations(eventOid).values()) {
                taken += sessionOid.equals(registration.get("activity_oid").getAsString()) ? 1 : 0;
            }
            if (taken >= session.get("seats").getAsInt()) {
                return reservation("register", "failed", sessionOid, null, "session_full");
            }
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("oid", UUID.randomUUID().toString());
        registration.addProperty("activity_oid", sessionOid);
        registration.addProperty("ident", ident);
        registrations(eventOid).put(registration.get("oid").getAsString(), registration);
        JsonObject json = reservation("register", "success", sessionOid, registration.get("oid").getAsString(), null);
        json.add("scheduled_activity", scheduledActivity(eventOid, registration));
        return json;
    }

    private CompassStubServer.Response poll(String eventOid, String ident, String requestId) {
        JsonObject waiting = pending.get(requestId);
        if (waiting == null || !ident.equals(waiting.get("ident").getAsString())) {
            return error(404, "not_found", "no request " + requestId);
        }
        pending.remove(requestId);
        return CompassStubServer.Response.json(200, registerNow(eventOid, ident, session(eventOid, waiting.get("activity_oid").getAsString())));
    }

    private CompassStubServer.Response unregister(String eventOid, String ident, String scheduledActivityOid) {
        JsonObject registration = registrations(eventOid).get(scheduledActivityOid);
        if (registration == null || !ident.equals(registration.get("ident").getAsString())) {
            return CompassStubServer.Response.json(200, reservation("unregister", "failed", null, scheduledActivityOid, "already_unregistered"));
        }
        registrations(eventOid).remove(scheduledActivityOid);
        return CompassStubServer.Response.json(200, reservation("unregister", "success",
                registration.get("activity_oid").getAsString(), scheduledActivityOid, null));
    }

    /** The schedule item of a registration, with the session's name and times (event time, as the app keeps them). */
    private JsonObject scheduledActivity(String eventOid, JsonObject registration) {
        JsonObject session = session(eventOid, registration.get("activity_oid").getAsString());
        JsonObject item = new JsonObject();
        item.add("oid", registration.get("oid"));
        item.add("activity_oid", registration.get("activity_oid"));
        item.addProperty("entity_table_name", "activities");
        item.addProperty("registration_status", "registered");
        item.addProperty("updated_at", timestamp());
        if (session != null) {
            item.add("name", session.get("name"));
            item.addProperty("start_datetime", eventTime(session.get("start_time").getAsString()));
            item.addProperty("end_datetime", eventTime(session.get("end_time").getAsString()));
        }
        return item;
    }

    private static JsonObject reservation(String operation, String status, String sessionOid, String scheduledActivityOid, String errorCode) {
        JsonObject json = new JsonObject();
        json.addProperty("operation", operation);
        json.addProperty("status", status);
        json.addProperty("activity_oid", sessionOid);
        json.addProperty("scheduled_activity_oid", scheduledActivityOid);
        JsonArray errors = new JsonArray();
        if (errorCode != null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", errorCode);
            errors.add(error);
        }
        json.add("errors", errors);
        return json;
    }

    // ============================================================================================

    private static JsonObject body(CompassStubServer.Request request) {
        try {
            JsonElement json = JsonParser.parseString(request.body);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String decode(String segment) {
        try {
            return java.net.URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(name, value);
        return json;
    }

    private static String eventTime(String isoTime) {
        return isoTime.replace('T', ' ') + ".000";
    }

    private static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static CompassStubServer.Response error(int status, String code, String message) {
        return CompassStubServer.Response.json(status, CompassStubServer.error(code, message));
    }
}
