/*
 * Maps the current row of a schedule cursor onto a flat object of public fields. The static
 * factory reads each column by name through three helpers that give null, false or 0 when a column
 * is missing, so cursors with different projections can share it. After the raw columns are read,
 * it derives isScheduled from the schedule item oid and then corrects it, along with the two
 * pending flags, from the registration status. getCapacityStatus hands the derived flags and
 * several raw fields to Session.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;

/*
    This class does the mapping from DB record to fields.
 */
public class ScheduleListItemViewModel {
    /**
     * Used only as the log tag when an integer column holds text that does not parse.
     */
    private static final String TAG = "ScheduleListItemViewModel";
    public String oid;
    public String name;
    public String location;
    public String track;
    public String trackColor;
    public String description;
    public String startDateTime;
    public String endDateTime;
    public String assetUrl;
    public String scheduleItemOid;
    public String registrationStatus;
    public String activityOid;
    public String iconName;
    public boolean isEditable;
    public String myInvitationState;
    public boolean isOrganizer;
    public int numOfInviteesSent;
    public int numOfNoneDeclinedSent;
    public String sessionState;
    /**
     * These three flags stay false unless buildScheduleListItemViewModel sets them, so an object
     * made with the plain constructor reports nothing scheduled or pending.
     */
    public boolean isProcessingUserAction = false;
    public boolean isReservationPending = false;
    public boolean isScheduled = false;
    public String capacityType;
    public String sessionExternalSource;
    public String appointmentType;

    /**
     * Does no work of its own and passes everything to Session.getCapacityStatus. isScheduled and
     * isReservationPending must already be set by the factory, or false goes in for both.
     */
    public int getCapacityStatus(boolean isUserEventCreator, User user) {
        return Session.getCapacityStatus(isScheduled, capacityType, sessionState, isReservationPending, isUserEventCreator, sessionExternalSource, user);
    }

    /**
     * Reads whatever row the cursor is on, so the caller must position it first. A column absent
     * from the query leaves its string field null, its boolean false and its int 0.
     */
    public static ScheduleListItemViewModel buildScheduleListItemViewModel(Cursor cursor) {
        ScheduleListItemViewModel scheduleListItemViewModel = new ScheduleListItemViewModel();
        scheduleListItemViewModel.oid = getCursorStringValue(cursor, "oid");
        scheduleListItemViewModel.name = getCursorStringValue(cursor, "name");
        scheduleListItemViewModel.location = getCursorStringValue(cursor, "location_name");
        scheduleListItemViewModel.track = getCursorStringValue(cursor, "track_name");
        scheduleListItemViewModel.trackColor = getCursorStringValue(cursor, "track_color");
        scheduleListItemViewModel.description = getCursorStringValue(cursor, "description");
        scheduleListItemViewModel.startDateTime = getCursorStringValue(cursor, "start_datetime");
        scheduleListItemViewModel.endDateTime = getCursorStringValue(cursor, "end_datetime");
        scheduleListItemViewModel.assetUrl = getCursorStringValue(cursor, "asset_url");
        scheduleListItemViewModel.iconName = getCursorStringValue(cursor, "icon_name");
        scheduleListItemViewModel.scheduleItemOid = getCursorStringValue(cursor, "schedule_item_oid");
        scheduleListItemViewModel.registrationStatus = getCursorStringValue(cursor, "registration_status");
        scheduleListItemViewModel.activityOid = getCursorStringValue(cursor, "activity_oid");
        scheduleListItemViewModel.myInvitationState = getCursorStringValue(cursor, "my_invitation_state");
        scheduleListItemViewModel.isEditable = getCursorBooleanValue(cursor, "is_editable");
        scheduleListItemViewModel.isOrganizer = getCursorBooleanValue(cursor, "my_invitation_is_organizer");
        scheduleListItemViewModel.numOfInviteesSent = getCursorIntegerValue(cursor, "sent_invitees_count");
        scheduleListItemViewModel.numOfNoneDeclinedSent = getCursorIntegerValue(cursor, "non_declined_sent_invitees_count");

        // TODO What is happening here should be done in SQL and not here.
        scheduleListItemViewModel.isScheduled = !TextUtils.isEmpty(scheduleListItemViewModel.scheduleItemOid);
        scheduleListItemViewModel.sessionState = getCursorStringValue(cursor, "session_state");
        scheduleListItemViewModel.capacityType = getCursorStringValue(cursor, "capacity_type");
        scheduleListItemViewModel.sessionExternalSource = getCursorStringValue(cursor, "session_external_source");
        scheduleListItemViewModel.appointmentType = getCursorStringValue(cursor, "appointment_type");

        // TODO Redundancy here. Already calculating 'scheduleListItemViewModel.isScheduled' above.
        if (scheduleListItemViewModel.registrationStatus != null && (scheduleListItemViewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name()) || scheduleListItemViewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_unregistration.name()))) {
            // Reached only when the status equals the name of pending_registration or
            // pending_unregistration. Both pending flags are set together in either case.
            scheduleListItemViewModel.isProcessingUserAction = true;
            scheduleListItemViewModel.isReservationPending = true;

            // Only pending_registration overrides the earlier isScheduled value. For example, a
            // schedule item oid "x" with status pending_registration gives isScheduled false. The
            // same oid with pending_unregistration keeps isScheduled true, and
            // isReservationPending is true in both cases.
            if (scheduleListItemViewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name())) {
                scheduleListItemViewModel.isScheduled = false;
            }
        }
        return scheduleListItemViewModel;
    }

    /**
     * getColumnIndex returns -1 for an unknown column, and that case returns null instead of
     * reading a bad index. A column that exists but holds SQL NULL also comes back as null from
     * getString.
     */
    private static String getCursorStringValue(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex >= 0) {
            return cursor.getString(columnIndex);
        }

        return null;
    }

    private static boolean getCursorBooleanValue(Cursor cursor, String columnName) {
        String booleanValue = getCursorStringValue(cursor, columnName);

        // A null value, from a missing column or SQL NULL, is false without calling the converter.
        // Any other text is read by DatabaseQueryHelper.convertStringToBoolean.
        return booleanValue != null && DatabaseQueryHelper.convertStringToBoolean(booleanValue);
    }

    private static int getCursorIntegerValue(Cursor cursor, String columnName){
        String integerValue = getCursorStringValue(cursor, columnName);

        // Null or empty text gives 0, and so does text that fails to parse, which is logged as a
        // warning and not thrown. For example, "12" gives 12, while "abc" gives 0 plus a warning.
        if (!TextUtils.isEmpty(integerValue)) {
            try {
                return Integer.parseInt(integerValue);
            } catch (NumberFormatException e){
                CCLogger.warn(TAG, "parseStringToInt", e.getMessage());
            }
        }

        return 0;
    }
}
