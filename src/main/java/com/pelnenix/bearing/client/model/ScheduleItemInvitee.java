/*
 * Stores invitations that link an attendee ident to a schedule item, each with a state and an
 * organizer flag. addAttendeesToScheduleItemInLocalDb invites the organizer first as accepted,
 * then each attendee as pending, all through addInvitee. addInvitee skips null idents and
 * item/ident pairs already stored, so repeating a call with the same people saves nothing new. The
 * state is kept as lower-case text and read back through State.from, which yields null for text
 * matching no constant.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * An attendee (ident) invited to a schedule item (an appointment), with the invitation's state; the organizer
 * (is_organizer) is one of them.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements AggregateMappable {

    public enum State {
        PENDING,
        ACCEPTED,
        DECLINED;

        /**
         * @return the state as stored: "pending", "accepted", "declined"
         */
        public String value() {
            return name().toLowerCase(Locale.US);
        }

        /**
         * @return the state of the stored value, null if it is none
         */
        public static State from(String value) {
            for (State state : values()) {
                // The match ignores case, so "Accepted" also maps to ACCEPTED;
                // equalsIgnoreCase(null) is false, so a null value falls through to null.
                if (state.value().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The four columns are appended after the inherited ones, in this order, because the map
        // is a LinkedHashMap.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("schedule_item_oid", String.class);
        map.put("ident", String.class);
        map.put("state", String.class);
        map.put("is_organizer", Boolean.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // The map is rebuilt on each call here and in propertyType, not cached.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        // A null key returns null, the same result as no matching row, so the query never receives
        // a null argument.
        if (ident == null || scheduleItemOid == null) {
            return null;
        }
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", ident, scheduleItemOid);
    }

    /**
     * Invites the attendees (and the organizer, accepted) to the schedule item, saving the invitations the item
     * does not have yet.
     *
     * @return the invitations made
     */
    public static List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(String organizerIdent, String scheduleItemOid,
                                                                           ArrayList<Attendee> attendees) {
        List<ScheduleItemInvitee> invitees = new ArrayList<ScheduleItemInvitee>();
        // With no attendees nothing is saved, not even the organizer's invitation.
        if (scheduleItemOid == null || attendees == null || attendees.isEmpty()) {
            return invitees;
        }
        // The organizer goes first, so if the organizer's ident also appears among the attendees,
        // that later entry finds the accepted row and is skipped, and the organizer stays
        // accepted.
        addInvitee(invitees, scheduleItemOid, organizerIdent, true, State.ACCEPTED);
        for (Attendee attendee : attendees) {
            addInvitee(invitees, scheduleItemOid, attendee.getIdent(), false, State.PENDING);
        }
        return invitees;
    }

    private static void addInvitee(List<ScheduleItemInvitee> invitees, String scheduleItemOid, String ident, boolean isOrganizer,
                                   State state) {
        // This lookup is the duplicate check; a null organizerIdent just leaves the organizer out.
        if (ident == null || findFirstByIdentAndScheduleItem(ident, scheduleItemOid) != null) {
            return;
        }
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.put("schedule_item_oid", scheduleItemOid);
        invitee.put("ident", ident);
        invitee.put("is_organizer", isOrganizer);
        invitee.put("state", state.value());
        // Each invitee is saved before it joins the list, so the returned list holds only rows
        // this call created.
        invitee.save();
        invitees.add(invitee);
    }

    public String getScheduleItemOid() {
        return getAsString("schedule_item_oid");
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public State getState() {
        return State.from(getAsString("state"));
    }

    @Override
    public String[][] getMappingFrom(String mappingKey) {
        return new String[0][];
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject json, String mappingKey) {
    }
}
