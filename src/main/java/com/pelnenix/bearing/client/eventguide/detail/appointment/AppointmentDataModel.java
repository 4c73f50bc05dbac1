/*
 * Builds an Appointment for the detail screen from local sync storage. createAppointment reads the
 * schedule item and the current user's own invitee record. It then runs the same invitee query
 * twice, once for organizers (the requesters) and once for the other invitees, each against the
 * invitees table joined to attendees. Each result row becomes an AppointmentAttendee. Its name,
 * details and state depend on whether an attendee row exists and is visible, and on whether the
 * appointment is external. The projection map gives the joined columns fixed aliases that the
 * cursor reader looks up by name.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppointmentDataModel {

    //Here we do a "left outer join" so that we get all of the attendees, INCLUDING the ones that haven't been synced yet.
    public static final String SCHEDULE_INVITEES_ATTENDEE_TABLE =
            String.format("%1$s LEFT OUTER JOIN %2$s on %1$s.%3$s = %2$s.%4$s",
                    "schedule_item_invitees",
                    "attendees",
                    "ident",
                    "ident");

    /**
     * Maps requested column names to qualified SQL with an alias.
     * buildAppointmentAttendeeFromCursor looks up columns only by these aliases, so renaming an
     * alias here breaks that reader.
     */
    public static final HashMap<String, String> appointmentAttendeeProjectionMap = new HashMap<>();

    static {
        // Aliased to schedule_item_invitee_oid so it cannot clash with the attendees table's oid,
        // which is aliased to attendee_oid below.
        appointmentAttendeeProjectionMap.put("oid",
                "schedule_item_invitees.oid" + " as " + "schedule_item_invitee_oid");
        appointmentAttendeeProjectionMap.put("schedule_item_oid",
                "schedule_item_invitees.schedule_item_oid" + " as " + "schedule_item_oid");
        appointmentAttendeeProjectionMap.put("state",
                "schedule_item_invitees.state" + " as " + "state");
        appointmentAttendeeProjectionMap.put("ident",
                "schedule_item_invitees.ident" + " as " + "ident");
        appointmentAttendeeProjectionMap.put("is_organizer",
                "schedule_item_invitees.is_organizer" + " as " + "is_organizer");

        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "oid",
                "attendees" + "." + "oid" + " as " + "attendee_oid");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "avatar_url",
                "attendees" + "." + "avatar_url" + " as " + "avatar_url");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "first_name",
                "attendees" + "." + "first_name" + " as " + "first_name");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "last_name",
                "attendees" + "." + "last_name" + " as " + "last_name");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "suffix",
                "attendees" + "." + "suffix" + " as " + "suffix");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "organization_name",
                "attendees" + "." + "organization_name" + " as " + "organization_name");
        appointmentAttendeeProjectionMap.put(
                "attendees" + "." + "job_title",
                "attendees" + "." + "job_title" + " as " + "job_title");
        appointmentAttendeeProjectionMap.put(
                "visible_on_attendee_list",
                "attendees" + "." + "visible_on_attendee_list" + " as " + "visible_on_attendee_list");
    }

    /**
     * Three outcomes. A null or empty oid returns a blank Appointment for creating a new one. An
     * oid with no stored ScheduleItem returns null, which callers must handle. Any other oid
     * returns a filled Appointment.
     */
    public Appointment createAppointment(String appointmentOid) {
        Appointment.Builder appointmentBuilder = new Appointment.Builder(appointmentOid);

        if (TextUtils.isEmpty(appointmentOid)) { //Create New Appointment
            return appointmentBuilder.build();
        }

        ScheduleItem scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, appointmentOid);

        if (scheduleItem == null) {
            return null;
        }

        // The current user's own invitee row supplies the appointment's state; if the user is not
        // an invitee, the state keeps the builder's default.
        ScheduleItemInvitee self = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), scheduleItem.getOid());

        appointmentBuilder.name(scheduleItem.getName())
            .location(scheduleItem.getLocation())
            .description(scheduleItem.getNote())
            .appointmentType(scheduleItem.getAppointmentType())
            .appointmentStartDateTime(scheduleItem.getStartDatetime())
            .appointmentEndDateTime(scheduleItem.getEndDatetime())
            .editable(scheduleItem.isEditable())
            .mandatory(scheduleItem.isMandatory());

        if (self != null) {
            appointmentBuilder.appointmentState(self.getState());
        }

        // Requesters are the rows with is_organizer = 1 and attendees those with 0; each call
        // opens and closes its own cursor.
        appointmentBuilder.appointmentRequesters(getAppointmentAttendeesForScheduleItem(scheduleItem, true));
        appointmentBuilder.appointmentAttendees(getAppointmentAttendeesForScheduleItem(scheduleItem, false));

        return appointmentBuilder.build();
    }

    /**
     * Returns an immutable empty list when no database is available. Otherwise it returns a new
     * list sorted case-insensitively by last name, then first name, then suffix.
     */
    private List<AppointmentAttendee> getAppointmentAttendeesForScheduleItem(ScheduleItem scheduleItem, boolean requesters) {
        List<AppointmentAttendee> appointmentAttendees = new ArrayList<>();

        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

        if (db == null) {
            //There is no database to query, let's bail.
            return Collections.emptyList();
        }

        SQLiteQueryBuilderHolder builder = db.getSQLiteQueryBuilder();
        builder.setTables(SCHEDULE_INVITEES_ATTENDEE_TABLE);
        builder.setProjectionMap(appointmentAttendeeProjectionMap);

        // Any appointment type other than "external", null included, counts as core; that decides
        // below whether requesters get a state.
        boolean coreAppointment = !"external".equals(scheduleItem.getAppointmentType());

        Cursor cursor = null;
        try {
            // The schedule item oid is bound as a parameter, while the is_organizer filter is
            // literal text picked by the flag. COALESCE sorts null names as empty strings, so
            // unsynced attendees come before named ones.
            cursor = builder.query(null,
                    "schedule_item_oid" + "= ? AND " + (requesters ? "is_organizer" + " = 1" : "is_organizer" + " = 0"),
                    new String[]{scheduleItem.getOid()},
                    null,
                    null,
                    "COALESCE(" + "last_name" + ",'') COLLATE NOCASE ASC, " +
                    "COALESCE(" + "first_name" + ",'') COLLATE NOCASE ASC, " +
                    "COALESCE(" + "suffix" + ",'') COLLATE NOCASE ASC");

            // A null or empty cursor gives an empty list; moveToFirst before the do-while makes
            // sure the first row is read exactly once.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    AppointmentAttendee oneAttendee = buildAppointmentAttendeeFromCursor(cursor, coreAppointment, requesters);
                    appointmentAttendees.add(oneAttendee);
                } while (cursor.moveToNext());
            }

        } finally {
            // Closes the cursor in finally, so it is released even if building an attendee throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return appointmentAttendees;
    }

    private String buildAttendeeDetailUrl(String attendeeOid) {
        CompassUriBuilder detailUrlBuilder = new CompassUriBuilder();
        detailUrlBuilder.encodedPath("nx" + "://" + "detail");
        detailUrlBuilder.appendQueryParameter("tableName", "attendees");
        detailUrlBuilder.appendQueryParameter("oid", attendeeOid);
        return detailUrlBuilder.toString();
    }

    /**
     * Three cases. A visible attendee gets full details, a detail URL, a self flag and perhaps a
     * state. An attendee row that exists but is hidden gets only the hidden-name text. A row with
     * no attendee (null attendee_oid) gets only the unavailable-name text.
     */
    private AppointmentAttendee buildAppointmentAttendeeFromCursor(Cursor cursor, boolean isCoreAppointment, boolean isRequester) {
        AppointmentAttendee.Builder builder = new AppointmentAttendee.Builder();

        String attendeeOid = cursor.getString(cursor.getColumnIndex("attendee_oid"));
        String ident = cursor.getString(cursor.getColumnIndex("ident"));
        // For an invitee with no matching attendee row this column is NULL, which SQLite cursors
        // read as 0, so such rows go to the not-visible branch.
        boolean visibleOnAttendeeList = cursor.getInt(cursor.getColumnIndex("visible_on_attendee_list")) > 0;

        if (visibleOnAttendeeList) { //Attendee is Visible

            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String suffix = cursor.getString(cursor.getColumnIndex("suffix"));
            FullName attendeeFullName = new FullName(firstName, lastName, null, suffix);

            // 202 selects the initials format
            FullName attendeeInitialsName = new FullName(firstName, lastName, null, 202);

            builder.name(attendeeFullName.toString())
                    .initials(attendeeInitialsName.toString())
                    .title(cursor.getString(cursor.getColumnIndex("job_title")))
                    .company(cursor.getString(cursor.getColumnIndex("organization_name")))
                    .avatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")))
                    .detailUrl(buildAttendeeDetailUrl(attendeeOid));

            // A state is attached for every attendee of an external appointment and for
            // non-requesters of a core one. Example: core and requester gives !true || !true,
            // which is false, so core requesters never show a state.
            if (!isCoreAppointment || !isRequester) {
                String state = cursor.getString(cursor.getColumnIndex("state"));
                // A null or empty state string leaves the state unset instead of being parsed.
                if (!TextUtils.isEmpty(state)) {
                    builder.appointmentState(ScheduleItemInvitee.State.from(state));
                }
            }
            // The current user's ident is the receiver of equals, so a null ident column gives
            // false rather than an exception.
            builder.isSelf(User.getInstance().getIdent().equals(ident));
        } else {
            if (!TextUtils.isEmpty(attendeeOid)) { //Attendee is not visible but exists
                builder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden));
            } else { //We haven't synced the attendees yet
                builder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable));
            }
        }

        return builder.build();
    }
}
