/*
 * Serves each downloaded event's database through content URIs whose first path segment is the
 * event oid: an entity URI maps to a table for reads and writes, and a list URI maps to a built
 * SELECT that query wraps as a subquery. Static builders produce these URIs, and the notify
 * helpers, together with the notification URIs set on cursors, tie writes to refreshes. List
 * cursors watch the event's root URI, so notifications under that event, whether for entities or
 * lists, reach them. Each request opens the event's database only if its file exists.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the databases of the downloaded events:
 * <ul>
 * <li>content://AUTHORITY/&lt;event oid&gt;/entities/&lt;entity&gt;: the rows of an entity's table
 * ("schedule-items" is table schedule_items); insert, update and delete work on them too.</li>
 * <li>content://AUTHORITY/&lt;event oid&gt;/lists/&lt;list&gt;[/...]: the lists the screens show, e.g.
 * "activity-tracks" (the sessions, with their track and the user's schedule state), "my-schedule",
 * "invitations", "schedule_dates", "custom-lists/&lt;name&gt;".</li>
 * </ul>
 * Queries take projection, selection and sort order as usual; a list's cursor is notified of every change in its
 * event's database.
 */
public class EventContentProvider extends ContentProvider {
    private static final String TAG = EventContentProvider.class.getSimpleName();
    /**
     * The built URIs reach this provider only if it is registered under this authority.
     */
    public static final String AUTHORITY = "com.pelnenix.appM69VrDfMOK.event.provider";
    private static final String ENTITIES = "entities";
    private static final String LISTS = "lists";
    /**
     * Shared by buildMyScheduleDatesUri and the listQuery switch, so the built URI and its case
     * always agree.
     */
    private static final String MY_SCHEDULE_DATES = "my_schedule_dates";

    /** entities whose table is not their name with '-' for '_' */
    private static final Map<String, String> ENTITY_TABLES = new HashMap<String, String>();

    static {
        // These pairs win over the '-' to '_' rule in both directions: tableForEntity maps the
        // keys to tables, and notifyForTableDeletion maps the tables back to keys.
        ENTITY_TABLES.put("custom-lists", "custom_list_items");
        ENTITY_TABLES.put("multi-level-lists", "list_templates");
    }

    // ================================================================================================
    // == URIs.

    private static Uri.Builder buildEventUri(String eventOid) {
        Uri.Builder builder = new Uri.Builder();
        // Without an oid the builder stays empty, with no scheme or authority, and the entity and
        // list builders then add no segments either.
        if (TextUtils.isEmpty(eventOid)) {
            return builder;
        }
        return builder.scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(eventOid);
    }

    /**
     * @return the URI of an entity's rows in the event's database (empty without an event)
     */
    public static Uri.Builder buildEntityUri(String eventOid, String entity) {
        Uri.Builder builder = buildEventUri(eventOid);
        return TextUtils.isEmpty(eventOid) ? builder : builder.appendPath(ENTITIES).appendPath(entity);
    }

    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return buildEntityUri(event != null ? event.getOid() : null, entity);
    }

    /**
     * @return the URI of a list of the event (empty without an event)
     */
    public static Uri.Builder buildListUri(Event event, String list) {
        String eventOid = event != null ? event.getOid() : null;
        Uri.Builder builder = buildEventUri(eventOid);
        // Callers may append one more segment, such as a custom list's name, which query hands to
        // listQuery as its argument.
        return TextUtils.isEmpty(eventOid) ? builder : builder.appendPath(LISTS).appendPath(list);
    }

    /**
     * @return the URI of the days of the user's schedule (rows _id, display_text)
     */
    public static Uri buildMyScheduleDatesUri(Event event) {
        return buildListUri(event, MY_SCHEDULE_DATES).build();
    }

    /**
     * Tells the observers of the URI, and of the event's lists, that the data changed.
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver resolver) {
        // A URI built without an event has an empty string form, so it is dropped here instead of
        // being notified.
        if (uri == null || resolver == null || TextUtils.isEmpty(uri.toString())) {
            return;
        }
        resolver.notifyChange(uri, null);
        if (event != null && event.getOid() != null) {
            resolver.notifyChange(buildEventUri(event.getOid()).appendPath(LISTS).build(), null);
        }
    }

    /**
     * Tells the observers of the table's entity (and of the event's lists) that rows were deleted.
     */
    public static void notifyForTableDeletion(String tableName, String eventOid, ContentResolver resolver) {
        if (tableName == null || eventOid == null || resolver == null) {
            return;
        }
        // Reverses tableForEntity: custom_list_items becomes custom-lists through the map, while
        // any other table, such as schedule_items, becomes schedule-items.
        String entity = tableName.replace('_', '-');
        for (Map.Entry<String, String> entry : ENTITY_TABLES.entrySet()) {
            if (entry.getValue().equals(tableName)) {
                entity = entry.getKey();
            }
        }
        resolver.notifyChange(buildEntityUri(eventOid, entity).build(), null);
        // List cursors watch the event root, so this second notification also refreshes every list
        // of the event.
        resolver.notifyChange(buildEventUri(eventOid).appendPath(LISTS).build(), null);
    }

    private static String tableForEntity(String entity) {
        String table = ENTITY_TABLES.get(entity);
        // For example, schedule-items gives schedule_items; the name is not checked against the
        // tables here.
        return table != null ? table : entity.replace('-', '_');
    }

    // ================================================================================================
    // == ContentProvider.

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A path needs the oid, the kind and the name before a database is opened; shorter paths,
        // unknown kinds and events without a database file all give a null cursor.
        List<String> segments = uri.getPathSegments();
        SQLiteDatabaseHolder db = segments.size() >= 3 ? getDatabase(segments.get(0)) : null;
        if (db == null) {
            return null;
        }
        String source;
        Uri notificationUri = uri;
        if (ENTITIES.equals(segments.get(1))) {
            source = tableForEntity(segments.get(2));
        } else if (LISTS.equals(segments.get(1))) {
            // A fourth segment, if present, becomes the argument, e.g.
            // .../lists/custom-lists/Favorites selects only the items of the list Favorites.
            source = listQuery(segments.get(0), segments.get(2), segments.size() > 3 ? segments.get(3) : null);
            // List cursors watch the event root instead of their own URI, so a change to any
            // entity of the event refreshes them.
            notificationUri = buildEventUri(segments.get(0)).build();
        } else {
            source = null;
        }
        if (source == null) {
            CCLogger.warn(TAG, "query", "unknown uri " + uri);
            return null;
        }

        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection != null && projection.length > 0 ? TextUtils.join(", ", projection) : "*");
        // A list SELECT is wrapped as a subquery so the caller's WHERE and ORDER BY work on its
        // output columns, e.g. SELECT _id FROM (SELECT * FROM v_activity_tracks) WHERE ...; an
        // entity source is a plain table name.
        sql.append(" FROM ").append(source.startsWith("SELECT") ? "(" + source + ")" : source);
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        // The list SELECTs contain no '?' of their own, so selectionArgs bind only the
        // placeholders in the caller's selection.
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = entityTable(uri);
        SQLiteDatabaseHolder db = table != null ? getDatabase(uri.getPathSegments().get(0)) : null;
        // A negative row id counts as a failed insert: null comes back and nothing is notified.
        if (db == null || db.insert(table, null, values) < 0) {
            return null;
        }
        notifyChange(uri);
        // With an oid value the returned URI names the new row, e.g.
        // .../entities/schedule-items/xyz; otherwise it is the entity URI itself.
        return values.containsKey("oid") ? Uri.withAppendedPath(uri, values.getAsString("oid")) : uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = entityTable(uri);
        SQLiteDatabaseHolder db = table != null ? getDatabase(uri.getPathSegments().get(0)) : null;
        // Only entity URIs give a table, so an update on a list URI reports zero rows and notifies
        // no one.
        int count = db != null ? db.update(table, values, selection, selectionArgs) : 0;
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = entityTable(uri);
        SQLiteDatabaseHolder db = table != null ? getDatabase(uri.getPathSegments().get(0)) : null;
        int count = db != null ? db.delete(table, selection, selectionArgs) : 0;
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static String entityTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && ENTITIES.equals(segments.get(1)) ? tableForEntity(segments.get(2)) : null;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * @return the database of a downloaded event, null if the event has none
     */
    private static SQLiteDatabaseHolder getDatabase(String eventOid) {
        // Checking the file first means an event without a downloaded database yields null instead
        // of a handle from StorageManager.
        if (!DatabaseHelper.databaseFileExists(eventOid)) {
            CCLogger.warn(TAG, "getDatabase", "no database for event " + eventOid);
            return null;
        }
        return StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid));
    }

    // ================================================================================================
    // == Lists.

    /**
     * @return the SELECT of the list, null if there is no such list
     */
    private String listQuery(String eventOid, String list, String argument) {
        // The list name is path segment 2; each case returns a complete SELECT, and an unknown
        // name returns null, which query logs and answers with a null cursor.
        switch (list) {
            case "activity-tracks":
                return "SELECT * FROM v_activity_tracks";
            case "schedule_dates":
                // The date lists group the rows of another list: schedule_dates groups the
                // sessions, and my_schedule_dates groups the user's schedule.
                return datesQuery(eventOid, "SELECT * FROM v_activity_tracks");
            case "my-schedule":
                return myScheduleQuery();
            case MY_SCHEDULE_DATES:
                return datesQuery(eventOid, myScheduleQuery());
            case "invitations":
                return INVITATIONS_QUERY;
            case "custom-lists":
                // Without an argument, items of every custom list come back; with one,
                // sqlEscapeString quotes the name and doubles any quote inside it, so the name
                // stays a single literal. pk is exposed as _id, the column Android's cursor
                // adapters look for.
                return "SELECT pk AS _id, * FROM custom_list_items"
                        + (argument != null ? " WHERE list_name = " + DatabaseUtils.sqlEscapeString(argument) : "")
                        + " ORDER BY sort_index";
            case "multi-level-lists":
                return "SELECT pk AS _id, * FROM list_templates"
                        + (argument != null ? " WHERE oid = " + DatabaseUtils.sqlEscapeString(argument) : "");
            case "event-compass":
                return "SELECT pk AS _id, * FROM feed_items";
            default:
                return null;
        }
    }

    /**
     * The user's schedule: the sessions added and the user's own items and appointments. For an appointment the
     * my_invitation_ columns are the user's invitation; an item without invitations is the user's own.
     */
    private static String myScheduleQuery() {
        // The user's ident is quoted once and inlined twice: to join the user's own invitation
        // row, and as my_invitation_ident for a non-session item that has no invitees at all.
        String ident = DatabaseUtils.sqlEscapeString(String.valueOf(User.getInstance().getIdent()));
        // For a session, the activity's values win over the schedule item's; an item with no
        // joined activity falls back to its own columns, and location tries the location row, then
        // the activity, then the item. Organizer flags that are null, 0, '0' or 'f' count as not
        // organizer in both counts. The last WHERE line drops items that point to an activity
        // missing from the activities table, while keeping items of other tables or of none.
        return "SELECT si.pk AS _id, si.oid AS oid, si.oid AS schedule_item_oid, a.oid AS activity_oid,"
                + " COALESCE(a.name, si.name) AS name, COALESCE(a.session_description, si.note) AS description,"
                + " COALESCE(a.start_datetime, si.start_datetime) AS start_datetime,"
                + " COALESCE(a.end_datetime, si.end_datetime) AS end_datetime,"
                + " COALESCE(l.name, a.location_name, si.location) AS location_name,"
                + " t.name AS track_name, t.color AS track_color, a.icon_name, img.asset_url, img.asset_path,"
                + " si.registration_status, si.appointment_type, si.available_actions, si.is_mandatory,"
                + " si.available_actions LIKE '%edit%' AS is_editable,"
                + " a.session_state, a.capacity_type, a.external_source AS session_external_source,"
                + " CASE WHEN inv.ident IS NOT NULL THEN inv.ident"
                + "  WHEN a.oid IS NULL AND NOT EXISTS (SELECT 1 FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid)"
                + "  THEN " + ident + " END AS my_invitation_ident,"
                + " inv.state AS my_invitation_state, inv.is_organizer AS my_invitation_is_organizer,"
                + " (SELECT COUNT(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid"
                + "  AND IFNULL(x.is_organizer, 0) IN (0, '0', 'f')) AS sent_invitees_count,"
                + " (SELECT COUNT(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid"
                + "  AND IFNULL(x.is_organizer, 0) IN (0, '0', 'f') AND IFNULL(x.state, '') != 'declined') AS non_declined_sent_invitees_count"
                + " FROM schedule_items si"
                + " LEFT JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid"
                + " LEFT JOIN tracks t ON t.oid = a.track_oid"
                + " LEFT JOIN locations l ON l.oid = a.location_oid"
                + " LEFT JOIN assets img ON img.entity_table_name = 'activities' AND img.entity_record_oid = a.oid"
                + "  AND img.asset_type = 'IMAGE_MAIN'"
                + " LEFT JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid AND inv.ident = " + ident
                + " WHERE IFNULL(si.status, '') != 'deleted'"
                + " AND (si.entity_table_name IS NULL OR si.entity_table_name != 'activities' OR a.oid IS NOT NULL)";
    }

    /** One row per invitation (not the organizer's) to an appointment, with its requester, the organizer. */
    private static final String INVITATIONS_QUERY =
            "SELECT si.pk AS _id, si.oid AS oid, si.name, si.location, si.note, si.start_datetime, si.end_datetime,"
            + " si.appointment_type, si.available_actions, si.is_mandatory,"
            + " inv.ident AS invitee_ident, inv.state AS state, inv.created_at AS invitation_created_at,"
            + " org.ident AS requester_ident, ra.oid AS requester_attendee_oid, ra.first_name AS requester_first_name,"
            + " ra.last_name AS requester_last_name, ra.suffix AS requester_suffix, ra.avatar_url AS requester_avatar_url"
            + " FROM schedule_items si"
            + " JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid AND IFNULL(inv.is_organizer, 0) IN (0, '0', 'f')"
            + " LEFT JOIN schedule_item_invitees org ON org.schedule_item_oid = si.oid AND org.is_organizer IN (1, '1', 't')"
            + " LEFT JOIN attendees ra ON ra.ident = org.ident"
            + " WHERE IFNULL(si.status, '') != 'deleted'";

    /**
     * @return the days of a list (rows _id, display_text "yyyy MM dd w"), and the before-event and after-event
     * rows if it has items outside the event's dates
     */
    private String datesQuery(String eventOid, String list) {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // Without the event or its dates, no before or after sections can be made, so each
        // calendar day with a start time becomes one row, ordered by that day's earliest start.
        if (event == null || event.getStartDate() == null || event.getEndDate() == null) {
            return "SELECT MIN(_id) AS _id, strftime('%Y %m %d %w', start_datetime) AS display_text FROM (" + list
                    + ") WHERE start_datetime IS NOT NULL GROUP BY display_text ORDER BY MIN(start_datetime)";
        }
        String start = DatabaseUtils.sqlEscapeString(event.getDateFormatter().format(event.getStartDate()));
        String end = DatabaseUtils.sqlEscapeString(event.getDateFormatter().format(event.getEndDate()));
        String before = DatabaseUtils.sqlEscapeString(scheduleString("schedule_schedule_before_event"));
        String after = DatabaseUtils.sqlEscapeString(scheduleString("schedule_schedule_after_event"));
        // Items dated before the start day collapse into one before-event row with section 0, and
        // items after the end day into one after-event row with section 2; the days in between
        // keep a row each in section 1. Ordering by section, then by the first start time, puts
        // before-event first, the event's days in time order, then after-event, and each row's _id
        // is the smallest of its items.
        return "SELECT MIN(_id) AS _id, display_text FROM (SELECT _id, start_datetime,"
                + " CASE WHEN date(start_datetime) < date(" + start + ") THEN " + before
                + "  WHEN date(start_datetime) > date(" + end + ") THEN " + after
                + "  ELSE strftime('%Y %m %d %w', start_datetime) END AS display_text,"
                + " CASE WHEN date(start_datetime) < date(" + start + ") THEN 0"
                + "  WHEN date(start_datetime) > date(" + end + ") THEN 2 ELSE 1 END AS section"
                + " FROM (" + list + ") WHERE start_datetime IS NOT NULL)"
                + " GROUP BY display_text ORDER BY MIN(section), MIN(start_datetime)";
    }

    /**
     * @return a string of the schedule screens (looked up by name, as they own it)
     */
    private String scheduleString(String name) {
        Context context = getContext();
        // Looked up by name at run time; a missing resource or a missing context gives back the
        // name itself, e.g. schedule_schedule_before_event, instead of failing.
        int id = context != null ? context.getResources().getIdentifier(name, "string", context.getPackageName()) : 0;
        return id != 0 ? context.getString(id) : name;
    }
}
