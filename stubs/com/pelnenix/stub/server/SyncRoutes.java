// Compass server stand-in, sync: the event database's down sync (GET /e/<event>/sync/<since>: the row counts of the
// tables changed since then, with their changes and deletions urls; or {"full_database": url}, see below),
// the changes and deletions ([{"<element>": row}], [{"deleted_item": ...}]), the event's theme, and the user's own
// data: bookmarks, notes, ratings (create/update/delete, kept per user and event) and their aggregate since a time.
// Changes of the event's content are made by the admin calls
//   PUT    /admin/events/<event>/<table>/<oid>  body: the changed columns of the row, e.g. {"name": "New title"}
//   DELETE /admin/events/<event>/<table>/<oid>
//   POST|DELETE /admin/events/<event>/full_database  (the event is rebuilt from the data folder: its changes so far
//                are dropped, and down syncs since an earlier time are told to download the whole database; DELETE:
//                no longer)
//   POST|DELETE /admin/unreachable  (while set, the user's data calls answer 504: the hub can't be reached)
// kept in memory with their time; a changed row is the row of the event's database (as /assets/events/<event>/
// database.zip builds it from the data folder) with the changed columns. Answers carry the server's Date.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class SyncRoutes {
    private static final Map<StubData, SyncRoutes> ROUTES = new WeakHashMap<>();
    private static final String USER_DATA = "/client/v3/user/events/([^/]+)/(bookmarks|notes|ratings)(?:/([^/]+))?";

    /** A change of a row of the event's content: its columns, or null if the row was deleted. */
    private static final class Change {
        final long time = System.currentTimeMillis();
        final String table;
        final String oid;
        final JsonObject columns;

        Change(String table, String oid, JsonObject columns) {
            this.table = table;
            this.oid = oid;
            this.columns = columns;
        }
    }

    private final StubData data;
    /** event oid -> its content changes, oldest first */
    private final Map<String, List<Change>> changes = new LinkedHashMap<>();
    /** event oid -> the time before which a down sync is told to download the whole database */
    private final Map<String, Long> fullDatabase = new LinkedHashMap<>();
    /** whether the user's data calls answer 504 (the hub can't be reached) */
    private boolean unreachable;
    /** event oid + " " + user oid -> kind (bookmarks, notes, ratings, deleted_items) -> item oid -> item */
    private final Map<String, Map<String, Map<String, JsonObject>>> userData = new LinkedHashMap<>();

    private SyncRoutes(StubData data) {
        this.data = data;
    }

    static synchronized SyncRoutes of(StubData data) {
        return ROUTES.computeIfAbsent(data, SyncRoutes::new);
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        CompassStubServer.Response response = null;
        if ((m = request.match("GET", "/e/([^/]+)/sync/([^/]+)")) != null && data.event(m.group(1)) != null) {
            response = rowCounts(request, m.group(1), since(m.group(2)));
        } else if ((m = request.match("GET", "/e/([^/]+)/([a-z_]+)/(new_and_updated|deleted)/([^/]+)\\.js")) != null
                && data.event(m.group(1)) != null) {
            long since = since(m.group(4));
            response = "deleted".equals(m.group(3)) ? deletions(m.group(1), m.group(2), since)
                    : rows(request, m.group(1), m.group(2), since);
        } else if ((m = request.match(request.method, "/admin/events/([^/]+)/([a-z_]+)/([^/]+)")) != null
                && data.event(m.group(1)) != null && !"GET".equals(request.method)) {
            boolean delete = "DELETE".equals(request.method);
            JsonObject columns = delete ? null : JsonParser.parseString(request.body).getAsJsonObject();
            changes.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(new Change(m.group(2), decode(m.group(3)), columns));
            response = CompassStubServer.Response.json(200, new JsonObject());
        } else if ((m = request.match(request.method, "/admin/events/([^/]+)/full_database")) != null && data.event(m.group(1)) != null) {
            if ("DELETE".equals(request.method)) {
                fullDatabase.remove(m.group(1));
            } else {
                fullDatabase.put(m.group(1), System.currentTimeMillis());
                changes.remove(m.group(1));
            }
            response = CompassStubServer.Response.json(200, new JsonObject());
        } else if (request.match(request.method, "/admin/unreachable") != null) {
            unreachable = !"DELETE".equals(request.method);
            response = CompassStubServer.Response.json(200, new JsonObject());
        } else if (unreachable && (request.path.matches(USER_DATA) || request.path.contains("/aggregate"))) {
            response = CompassStubServer.Response.json(504, CompassStubServer.error("gateway_timeout", "the hub can't be reached"));
        } else if ((m = request.match("GET", "/api/client/events/([^/]+)/theme")) != null && data.theme(m.group(1), request.baseUrl) != null) {
            response = CompassStubServer.Response.json(200, data.theme(m.group(1), request.baseUrl));
        } else if ((m = request.match("GET", "/client/v3/user/event/([^/]+)/aggregate")) != null && data.event(m.group(1)) != null) {
            response = aggregate(request, m.group(1));
        } else if ((m = request.match(request.method, USER_DATA)) != null) {
            response = userItem(request, m.group(1), m.group(2), m.group(3));
        }
        if (response != null) {
            response.headers.put("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        }
        return response;
    }

    // ---- the event database's down sync

    private CompassStubServer.Response rowCounts(CompassStubServer.Request request, String eventOid, long since) {
        long rebuilt = fullDatabase.getOrDefault(eventOid, 0L);
        if (since < rebuilt - rebuilt % 1000) {   // times in urls and Date headers are to the second
            JsonObject json = new JsonObject();
            json.addProperty("full_database", request.baseUrl + "/assets/events/" + eventOid + "/database.zip");
            return CompassStubServer.Response.json(200, json);
        }
        Map<String, int[]> counts = new LinkedHashMap<>();   // table -> {updated, deleted}
        for (Map.Entry<String, Change> latest : latestChanges(eventOid, since).entrySet()) {
            int[] count = counts.computeIfAbsent(latest.getValue().table, k -> new int[2]);
            count[latest.getValue().columns == null ? 1 : 0]++;
        }
        String at = encode(utc("yyyy-MM-dd'T'HH:mm:ss'Z'", since));
        List<Map.Entry<String, int[]>> tables = new ArrayList<>(counts.entrySet());
        tables.sort((a, b) -> Boolean.compare(a.getValue()[0] == 0, b.getValue()[0] == 0));   // tables with updates first
        JsonArray json = new JsonArray();
        for (Map.Entry<String, int[]> count : tables) {
            String tableUrl = request.baseUrl + "/e/" + eventOid + "/" + count.getKey();
            JsonObject row = new JsonObject();
            row.addProperty("table_name", count.getKey());
            row.addProperty("new_count", 0);
            row.addProperty("updated_count", count.getValue()[0]);
            row.addProperty("deleted_count", count.getValue()[1]);
            row.addProperty("changes_url", tableUrl + "/new_and_updated/" + at + ".js");
            row.addProperty("deletions_url", tableUrl + "/deleted/" + at + ".js");
            json.add(element("sync_row_count", row));
        }
        return CompassStubServer.Response.json(200, json);
    }

    /** The rows of the table changed since then: each the database's row with the changed columns. */
    private CompassStubServer.Response rows(CompassStubServer.Request request, String eventOid, String table, long since) throws IOException {
        JsonArray json = new JsonArray();
        File database = null;
        try {
            for (Change latest : latestChanges(eventOid, since).values()) {
                if (!latest.table.equals(table) || latest.columns == null) {
                    continue;
                }
                if (database == null) {
                    database = eventDatabase(request.baseUrl, eventOid);
                }
                JsonObject row = databaseRow(database, table, latest.oid);
                for (Change change : changes.get(eventOid)) {
                    if (change.table.equals(table) && change.oid.equals(latest.oid) && change.columns != null) {
                        change.columns.entrySet().forEach(column -> row.add(column.getKey(), column.getValue()));
                    }
                }
                row.addProperty("oid", latest.oid);
                row.addProperty("updated_at", utc("yyyy-MM-dd HH:mm:ss.SSS", latest.time));
                json.add(element(elementName(table), row));
            }
        } catch (SQLException | ReflectiveOperationException | GeneralSecurityException e) {
            throw new IOException("cannot read the database of " + eventOid, e);
        } finally {
            if (database != null) {
                database.delete();
            }
        }
        return CompassStubServer.Response.json(200, json);
    }

    private CompassStubServer.Response deletions(String eventOid, String table, long since) {
        JsonArray json = new JsonArray();
        for (Change latest : latestChanges(eventOid, since).values()) {
            if (latest.table.equals(table) && latest.columns == null) {
                JsonObject item = new JsonObject();
                item.addProperty("entity_table_name", table);
                item.addProperty("entity_record_oid", latest.oid);
                json.add(element("deleted_item", item));
            }
        }
        return CompassStubServer.Response.json(200, json);
    }

    /** table + oid -> the latest change of each row changed since then (at or after that second). */
    private Map<String, Change> latestChanges(String eventOid, long since) {
        Map<String, Change> latest = new LinkedHashMap<>();
        for (Change change : changes.getOrDefault(eventOid, new ArrayList<Change>())) {
            if (change.time >= since) {
                latest.remove(change.table + " " + change.oid);
                latest.put(change.table + " " + change.oid, change);
            }
        }
        return latest;
    }

    /** The event's database as the server builds it (GET /assets/events/<event>/database.zip), in a temp file. */
    private static File eventDatabase(String baseUrl, String eventOid) throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StubTls.trustStoreFile())) {
            trust.load(in, StubTls.PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + "/assets/events/" + eventOid + "/database.zip").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        File file = File.createTempFile("sync-" + eventOid, ".sqlite3");
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            zip.getNextEntry();
            Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static JsonObject databaseRow(File database, String table, String oid) throws SQLException, ReflectiveOperationException {
        JsonObject row = new JsonObject();
        Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
        try (Connection db = driver.connect("jdbc:sqlite:" + database.getAbsolutePath(), new Properties());
             PreparedStatement query = db.prepareStatement("SELECT * FROM " + table + " WHERE oid = ?")) {
            query.setString(1, oid);
            try (ResultSet result = query.executeQuery()) {
                ResultSetMetaData columns = result.getMetaData();
                for (int i = 1, count = result.next() ? columns.getColumnCount() : 0; i <= count; i++) {
                    Object value = result.getObject(i);
                    if (!"pk".equals(columns.getColumnName(i)) && value != null) {
                        row.add(columns.getColumnName(i), value instanceof Number ? new JsonPrimitive((Number) value)
                                : new JsonPrimitive(String.valueOf(value)));
                    }
                }
            }
        }
        return row;
    }

    // ---- the user's own data

    /** POST creates (the client's oid is kept), PUT updates, DELETE deletes (and records the deletion). */
    private CompassStubServer.Response userItem(CompassStubServer.Request request, String eventOid, String kind, String oid) {
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        Map<String, Map<String, JsonObject>> user = userData.computeIfAbsent(eventOid + " " + grant.user.get("oid").getAsString(),
                k -> new LinkedHashMap<>());
        Map<String, JsonObject> items = user.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        String element = elementName(kind);
        String now = utc("yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis());
        if ("DELETE".equals(request.method) && oid != null) {
            JsonObject item = items.remove(decode(oid));
            if (item == null) {
                return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", kind + " " + oid));
            }
            JsonObject deleted = new JsonObject();
            deleted.addProperty("oid", "DEL" + UUID.randomUUID().toString().replace("-", ""));
            deleted.addProperty("entity_type", element.substring(0, 1).toUpperCase(Locale.ROOT) + element.substring(1));
            deleted.addProperty("entity_oid", decode(oid));
            deleted.addProperty("created_at", now);
            deleted.addProperty("updated_at", now);
            user.computeIfAbsent("deleted_items", k -> new LinkedHashMap<>()).put(deleted.get("oid").getAsString(), deleted);
            return CompassStubServer.Response.json(200, element(element, item));
        }
        if ("GET".equals(request.method)) {
            JsonArray json = new JsonArray();
            items.values().forEach(item -> json.add(element(element, item)));
            return CompassStubServer.Response.json(200, json);
        }
        JsonElement body = request.body.isEmpty() ? null : JsonParser.parseString(request.body);
        JsonObject item = body != null && body.isJsonObject() && body.getAsJsonObject().has(element)
                ? body.getAsJsonObject().getAsJsonObject(element) : null;
        if (item == null || ("PUT".equals(request.method) && (oid == null || !items.containsKey(decode(oid))))) {
            return CompassStubServer.Response.json(item == null ? 400 : 404, CompassStubServer.error("bad_request", request.body));
        }
        item.remove("pk");
        if (oid != null) {
            item.addProperty("oid", decode(oid));
        } else if (!item.has("oid") || item.get("oid").isJsonNull()) {
            item.addProperty("oid", element.toUpperCase(Locale.ROOT).substring(0, 3) + UUID.randomUUID().toString().replace("-", ""));
        }
        item.addProperty("updated_at", now);
        if (!item.has("created_at") || item.get("created_at").isJsonNull()) {
            item.addProperty("created_at", now);
        }
        items.put(item.get("oid").getAsString(), item);
        return CompassStubServer.Response.json("POST".equals(request.method) ? 201 : 200, element(element, item));
    }

    /**
     * {"aggregate": {kind: [{element: item}]}} of the user's items updated after "since" (all without it), with the
     * user's schedule items and invitees as {@link ScheduleRoutes} keeps them.
     */
    private CompassStubServer.Response aggregate(CompassStubServer.Request request, String eventOid) {
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        String since = request.query.getOrDefault("since", "");
        JsonObject aggregate = new JsonObject();
        Map<String, Map<String, JsonObject>> user = userData.getOrDefault(eventOid + " " + grant.user.get("oid").getAsString(),
                new LinkedHashMap<String, Map<String, JsonObject>>());
        for (String kind : new String[]{"bookmarks", "notes", "ratings", "deleted_items"}) {
            JsonArray items = new JsonArray();
            for (JsonObject item : user.getOrDefault(kind, new LinkedHashMap<String, JsonObject>()).values()) {
                if (item.get("updated_at").getAsString().compareTo(since) > 0) {
                    items.add(element(elementName(kind), item));
                }
            }
            aggregate.add(kind, items);
        }
        ScheduleRoutes.of(data).aggregate(eventOid, grant.user.get("ident").getAsString()).entrySet()
                .forEach(schedule -> aggregate.add(schedule.getKey(), schedule.getValue()));   // the user's schedule
        JsonObject json = new JsonObject();
        json.add("aggregate", aggregate);
        return CompassStubServer.Response.json(200, json);
    }

    // ---- helpers

    /** The element name of a table's rows: activities -> activity, people -> person, notes -> note. */
    private static String elementName(String table) {
        if ("people".equals(table)) {
            return "person";
        }
        return table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y" : table.substring(0, table.length() - 1);
    }

    private static JsonObject element(String name, JsonObject value) {
        JsonObject json = new JsonObject();
        json.add(name, value);
        return json;
    }

    /** The time of a url's "yyyy-MM-ddTHH:mm:ssZ" (url encoded); 0 if it can't be read. */
    private static long since(String encoded) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(decode(encoded)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String utc(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return CompassStubServer.encode(value);
    }
}
