package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventKt;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Builds the intent that shows an appointment: its detail page, or the hub's page of an external appointment.
 */
public class AppointmentDetailIntentBuilder {

    private final Event event;
    private final String scheduleItemOid;
    private final String title;
    private final String appointmentType;

    public AppointmentDetailIntentBuilder(Event event, String scheduleItemOid, String title, String appointmentType) {
        this.event = event;
        this.scheduleItemOid = scheduleItemOid;
        this.title = title;
        this.appointmentType = appointmentType;
    }

    public Intent build(Context context) {
        Intent intent;
        // Both conditions are needed: an "external" item of an event without core appointments, or
        // a null type, falls through to the detail screen.
        if ("external".equals(appointmentType) && EventKt.useCoreAppointments(event)) {
            intent = new Intent(context, ExternalAppointmentWebViewActivity.class);
            intent.putExtra("oid", scheduleItemOid);
            intent.putExtra("directive", "external_detail");
            intent.putExtra("com.pelnenix.activeEvent", event);
        } else {
            String url = Uri.parse("nx://detail").buildUpon()
                    .appendQueryParameter("tableName", "schedule_items")
                    .appendQueryParameter("oid", scheduleItemOid)
                    .toString();
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
        }
        // The title is added after the branch so that both intents get it.
        intent.putExtra("title", title);
        return intent;
    }
}
