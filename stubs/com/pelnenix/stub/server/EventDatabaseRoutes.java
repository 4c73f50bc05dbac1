// Compass server stand-in, event databases: GET /assets/events/<oid>/database.zip builds the event's database from
// the data folder: a SQLite file (through the sqlite-jdbc driver, org.xerial:sqlite-jdbc) made with the app's event
// schema (src/main/assets/databases/event_schema.sql, or system property compass.stub.schema) and filled from the
// event's content.json (each list into the table of its name, "sessions" into activities with their tracks and
// presenters) and theme.json; the zip holds <oid>.sqlite3.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class EventDatabaseRoutes {
    /** Lists of content.json kept in a table of another name. */
    private static final Map<String, String> TABLES = new HashMap<>();
    /** Keys of content.json kept in a column of another name, per table. */
    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        TABLES.put("sessions", "activities");
        COLUMNS.put("activities.description", "session_description");
        COLUMNS.put("activities.start_time", "start_datetime");
        COLUMNS.put("activities.end_time", "end_datetime");
        COLUMNS.put("locations.description", "location_description");
        COLUMNS.put("pages.content", "description");
        COLUMNS.put("people.company", "organization_name");
    }

    private final StubData data;

    EventDatabaseRoutes(StubData data) {
        this.data = data;
    }

    CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m = request.match("GET", "/assets/events/([^/]+)/database\\.zip");
        if (m == null || data.event(m.group(1)) == null) {
            return null;
        }
        String oid = m.group(1);
        File database = File.createTempFile("event-" + oid, ".sqlite3");
        try {
            build(database, oid, request.baseUrl);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(oid + ".sqlite3"));
                zip.write(Files.readAllBytes(database.toPath()));
                zip.closeEntry();
            }
            return new CompassStubServer.Response(200, "application/zip", bytes.toByteArray());
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IOException("cannot build the database of " + oid, e);
        } finally {
            database.delete();
        }
    }

    private void build(File file, String oid, String baseUrl) throws IOException, SQLException, ReflectiveOperationException {
        // the driver itself, not DriverManager: the server's classes may sit in a class loader of their own (tests)
        Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
        try (Connection db = driver.connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties())) {
            db.setAutoCommit(false);
            runScript(db, new String(Files.readAllBytes(schemaFile().toPath()), StandardCharsets.UTF_8));
            JsonObject content = data.content(oid) != null ? StubData.withBase(data.content(oid), baseUrl) : null;
            for (Map.Entry<String, JsonElement> list : content != null ? content.entrySet() : new JsonObject().entrySet()) {
                String table = TABLES.getOrDefault(list.getKey(), list.getKey());
                Set<String> columns = columns(db, table);
                if (columns.isEmpty() || !list.getValue().isJsonArray()) {
                    continue;
                }
                for (JsonElement item : list.getValue().getAsJsonArray()) {
                    JsonObject row = item.getAsJsonObject();
                    if ("activities".equals(table)) {
                        linkSession(db, oid, row);
                    }
                    if ("attendees".equals(table) && !row.has("is_public")) {
                        row.addProperty("is_public", true);     // public unless the attendee's data says otherwise
                    }
                    insert(db, table, columns, row);
                }
            }
            JsonObject theme = data.theme(oid, baseUrl);
            if (theme != null) {
                JsonObject row = new JsonObject();
                row.addProperty("oid", oid);
                row.addProperty("theme_json", theme.toString());
                insert(db, "themes", columns(db, "themes"), row);
            }
            db.commit();
        }
    }

    /** Puts the session's track (by name) and speakers in their tables, and their oids in the session's row. */
    private void linkSession(Connection db, String eventOid, JsonObject session) throws SQLException {
        String sessionOid = session.get("oid").getAsString();
        if (session.has("track") && !session.get("track").getAsString().isEmpty()) {
            String name = session.get("track").getAsString();
            JsonObject track = new JsonObject();
            track.addProperty("oid", eventOid + "-trk-" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
            track.addProperty("name", name);
            insert(db, "tracks", columns(db, "tracks"), track);
            session.add("track_oid", track.get("oid"));
        }
        JsonArray locations = session.has("location_oid") ? data.content(eventOid).getAsJsonArray("locations") : null;
        for (int i = 0; locations != null && i < locations.size(); i++) {   // the name of the session's location
            if (locations.get(i).getAsJsonObject().get("oid").equals(session.get("location_oid"))) {
                session.add("location_name", locations.get(i).getAsJsonObject().get("name"));
            }
        }
        JsonArray speakers = session.has("speaker_oids") ? session.getAsJsonArray("speaker_oids") : new JsonArray();
        for (int i = 0; i < speakers.size(); i++) {
            JsonObject presenter = new JsonObject();
            presenter.addProperty("oid", sessionOid + "-" + speakers.get(i).getAsString());
            presenter.add("person_oid", speakers.get(i));
            presenter.addProperty("activity_oid", sessionOid);
            presenter.addProperty("role", "speaker");
            presenter.addProperty("sort_order_key", i);
            insert(db, "presenters", columns(db, "presenters"), presenter);
        }
    }

    /**
     * Inserts the row (if its oid is new): its keys that name a column of the table go there, the others into the
     * table's settings column (as JSON) if it has one. Dates "yyyy-MM-ddTHH:mm:ss" are stored the way the app keeps them.
     */
    private static void insert(Connection db, String table, Set<String> columns, JsonObject row) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        JsonObject settings = new JsonObject();
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            String column = COLUMNS.getOrDefault(table + "." + field.getKey(), field.getKey());
            if (columns.contains(column)) {
                values.put(column, value(field.getValue()));
            } else {
                settings.add(field.getKey(), field.getValue());
            }
        }
        if (columns.contains("settings") && settings.size() > 0 && !values.containsKey("settings")) {
            values.put("settings", settings.toString());
        }
        String now = timestamp();
        for (String column : new String[]{"created_at", "updated_at"}) {
            if (columns.contains(column)) {
                values.putIfAbsent(column, now);
            }
        }
        if (columns.contains("updated_by")) {
            values.putIfAbsent("updated_by", "S");
        }
        List<String> names = new ArrayList<>(values.keySet());
        StringBuilder sql = new StringBuilder("INSERT OR IGNORE INTO ").append(table).append(" (")
                .append(String.join(", ", names)).append(") VALUES (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement insert = db.prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < names.size(); i++) {
                insert.setObject(i + 1, values.get(names.get(i)));
            }
            insert.executeUpdate();
        }
    }

    private static Object value(JsonElement value) {
        if (value.isJsonNull()) {
            return null;
        }
        if (!value.isJsonPrimitive()) {
            return value.toString();
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1 : 0;
        }
        if (primitive.isNumber()) {
            return primitive.getAsNumber();
        }
        String text = primitive.getAsString();
        return text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}") ? text.replace('T', ' ') + ".000" : text;
    }

    private static Set<String> columns(Connection db, String table) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        if (table.matches("[a-z_]+")) {
            try (Statement statement = db.createStatement(); ResultSet info = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (info.next()) {
                    columns.add(info.getString("name"));
                }
            }
        }
        columns.remove("pk");
        return columns;
    }

    /** Runs the statements of the script; each ends with ";" at the end of a line, "--" starts a comment line. */
    private static void runScript(Connection db, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        try (Statement sql = db.createStatement()) {
            for (String line : script.split("\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    sql.execute(statement.toString());
                    statement.setLength(0);
                }
            }
        }
    }

    private static File schemaFile() {
        return new File(System.getProperty("compass.stub.schema", "src/main/assets/databases/event_schema.sql"));
    }

    private static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
