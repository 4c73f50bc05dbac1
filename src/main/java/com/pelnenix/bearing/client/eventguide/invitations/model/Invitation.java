/*
 * Turns the rows of the invitations query into Appointment objects. Each carries a single
 * requester built from the requester columns, flagged when that requester is the current user. It
 * also counts the user's pending invitations with a direct SQL query on the event database. Both
 * read the current user's ident from User; only the count also needs a selected event.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Invitations of the user to appointments: the rows of the event's "invitations" list (one per invitee of an
 * appointment, with its requester), and the count of those waiting for an answer.
 */
public class Invitation {

    /**
     * @return the appointments of the invitations list rows
     */
    public static List<Appointment> appointmentsFromCursor(Cursor cursor) {
        List<Appointment> appointments = new ArrayList<Appointment>();
        // A null or closed cursor yields an empty list rather than an error.
        if (cursor == null || cursor.isClosed()) {
            return appointments;
        }
        String userIdent = User.getInstance().getIdent();
        // Rewinds before the loop so every row is read, wherever an earlier reader left the
        // cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String actions = string(cursor, "available_actions");
            String requesterIdent = string(cursor, "requester_ident");
            // The requester's name is assembled by FullName from first name, last name and suffix,
            // with no middle name.
            AppointmentAttendee requester = new AppointmentAttendee.Builder()
                    .name(new FullName(string(cursor, "requester_first_name"), string(cursor, "requester_last_name"),
                            null, string(cursor, "requester_suffix")).toString())
                    .avatarUrl(string(cursor, "requester_avatar_url"))
                    .isSelf(requesterIdent != null && requesterIdent.equals(userIdent))
                    .build();
            // editable holds when available_actions contains "edit" anywhere in its text, and
            // mandatory holds only for the exact string "1". Both dates are parsed in the selected
            // event's time zone.
            appointments.add(new Appointment.Builder(string(cursor, "oid"))
                    .name(string(cursor, "name"))
                    .location(string(cursor, "location"))
                    .description(string(cursor, "note"))
                    .appointmentType(string(cursor, "appointment_type"))
                    .appointmentStartDateTime(SyncDateHelper.getDate(string(cursor, "start_datetime"), Event.getSelectedEventTimeZone()))
                    .appointmentEndDateTime(SyncDateHelper.getDate(string(cursor, "end_datetime"), Event.getSelectedEventTimeZone()))
                    .editable(actions != null && actions.contains("edit"))
                    .mandatory("1".equals(string(cursor, "is_mandatory")))
                    .appointmentState(ScheduleItemInvitee.State.from(string(cursor, "state")))
                    .appointmentRequesters(Collections.singletonList(requester))
                    .build());
        }
        return appointments;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives null instead of throwing, and the builders receive that null.
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @return the number of the user's invitations waiting for an answer
     */
    public static int getBadgeCount() {
        String ident = User.getInstance().getIdent();
        // With no ident or no selected event the result is 0 and no query runs.
        if (TextUtils.isEmpty(ident) || Event.getSelectedEvent() == null) {
            return 0;
        }
        // Counts the user's invitee rows in the PENDING state where the user is not the organizer
        // (is_organizer NULL, 0, "0" or "f"). The schedule item must not be marked deleted, and a
        // NULL status counts as not deleted.
        List<android.content.ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                "SELECT COUNT(*) AS pending FROM schedule_item_invitees inv JOIN schedule_items si ON si.oid = inv.schedule_item_oid"
                        + " WHERE inv.ident = ? AND inv.state = ? AND (inv.is_organizer IS NULL OR inv.is_organizer IN (0, '0', 'f'))"
                        + " AND (si.status IS NULL OR si.status != ?)",
                new String[]{ident, ScheduleItemInvitee.State.PENDING.value(), ScheduleItem.Status.deleted.name()},
                DBContext.DBContextType.EVENT);
        // An empty result or a NULL count gives 0.
        Long count = rows.isEmpty() ? null : rows.get(0).getAsLong("pending");
        return count != null ? count.intValue() : 0;
    }
}
