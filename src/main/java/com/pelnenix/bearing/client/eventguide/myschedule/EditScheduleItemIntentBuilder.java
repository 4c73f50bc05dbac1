/*
 * Builds the Intent that opens a schedule item for creation or editing, choosing the target screen
 * from the event and an optional type. newInstance picks the target activity; the fluent setters
 * only store values. build adds directive, oid and startDateTime to the extras bundle.
 * createIntent then adds title and prepopulate_invitee to the same bundle and puts editContext and
 * the event directly on the intent. For the web-view target with no network, build shows an
 * offline alert and returns null instead of an Intent, so callers must handle null.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventKt;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

public class EditScheduleItemIntentBuilder {
    private Attendee attendee;
    private TrackedParameterContext editContext;
    private String title;
    private Class activityClass;
    private Event event;

    protected Bundle extras;
    protected String scheduleItemOid;
    protected Date startDate;

    /**
     * Private, so instances come only from newInstance. Each builder starts with an empty extras
     * bundle that build and createIntent fill.
     */
    private EditScheduleItemIntentBuilder(Class activity, Event event) {
        this.activityClass = activity;
        extras = new Bundle();
        this.event = event;
    }

    public static EditScheduleItemIntentBuilder newInstance(Event event) {
        return newInstance(event, null);
    }

    public static EditScheduleItemIntentBuilder newInstance(Event event, String type) {
        // With core appointments enabled, a null type or "external" leads to the web-view
        // activity, while any other type, for example "custom", falls through to
        // EditCustomScheduleItemActivity.
        if (EventKt.useCoreAppointments(event) && ("external".equals(type) || type == null)) {
            return new EditScheduleItemIntentBuilder(ExternalAppointmentWebViewActivity.class, event);
        }
        return new EditScheduleItemIntentBuilder(EditCustomScheduleItemActivity.class, event);
    }

    public EditScheduleItemIntentBuilder extras(Bundle extras) {
        // Replaces the builder's bundle rather than merging into it, so the keys that build adds
        // later are written into the caller's bundle.
        this.extras = extras;
        return this;
    }

    public EditScheduleItemIntentBuilder scheduleItem(String scheduleItemOid) {
        this.scheduleItemOid = scheduleItemOid;
        return this;
    }

    public EditScheduleItemIntentBuilder startDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, activityClass);

        if (editContext != null) {
            // editContext and the event go directly on the intent, while attendee and title are
            // put into the extras bundle merged below.
            intent.putExtra("editContextKey", editContext);
        }

        if (event != null) {
            intent.putExtra("com.pelnenix.activeEvent", event);
        }

        if (attendee != null) {
            extras.putParcelable("prepopulate_invitee", attendee);
        }

        if (title != null) {
            extras.putString("title", title);
        }

        intent.putExtras(extras);
        return intent;
    }

    public Intent build(Context context) {
        if (activityClass.equals(ExternalAppointmentWebViewActivity.class)) {
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.universal_device_offline_header);
                // An empty oid means a new item is being created, so the create message is shown;
                // otherwise the edit message is shown.
                if (TextUtils.isEmpty(scheduleItemOid)) {
                    alertDialog.setMessage(R.string.appointment_external_offline_create_error);
                } else {
                    alertDialog.setMessage(R.string.appointment_external_offline_edit_error);
                }
                alertDialog.setPositiveButton(R.string.universal_ok, null);
                alertDialog.show();
                // Returns null after showing the alert, and no intent is built.
                return null;
            }
            extras.putString("directive", "external_form");
        }

        // Both a null and an empty oid are treated as absent, so no oid key is written.
        if (!TextUtils.isEmpty(scheduleItemOid)) {
            extras.putString("oid", scheduleItemOid);
        }

        if (startDate != null) {
            // Stored as epoch milliseconds; for example, a Date of 1000 ms after the epoch becomes
            // 1000L.
            extras.putLong("startDateTime", startDate.getTime());
        }

        return createIntent(context);
    }

    public EditScheduleItemIntentBuilder prepopulateAttendee(Attendee attendee) {
        this.attendee = attendee;
        return this;
    }

    public EditScheduleItemIntentBuilder editContext(TrackedParameterContext editContext) {
        this.editContext = editContext;
        return this;
    }

    public EditScheduleItemIntentBuilder title(String title) {
        this.title = title;
        return this;
    }
}
