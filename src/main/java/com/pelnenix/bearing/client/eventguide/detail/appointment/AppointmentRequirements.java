package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventKt;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.TimeZone;

/**
 * Requirements pertaining to creating appointments for events.
 */
public class AppointmentRequirements {

    /**
     * Executes an appointment creation request behind the login handler that fits the appointment mode.
     */
    static void handleAppointmentCreationRequest(String appointmentMode, final String source) {
        // Setup request
        CreateAppointmentRequest request = new CreateAppointmentRequest(source);

        // Check if user is logged in
        RequestBuilder requestBuilder = new RequestBuilder();
        // Only "core", in any letter case, requires an account. Every other mode, null included,
        // takes the optional-login path.
        if ("core".equalsIgnoreCase(appointmentMode)) {
            // account is required and request re-auth if needed
            LoginRequiredRequestHandler dialogHandler = new LoginRequiredRequestHandler();
            dialogHandler.setLoginRequiredDialogType("sessionSchedulingDialog-general-login-required");
            requestBuilder.chainRequest(dialogHandler);
        } else {
            // account is optional and do not request re-auth
            OptionalLoginRequestHandler handler = new OptionalLoginRequestHandler();
            handler.setAppSettingCheckKey("loginToSyncSchedule");
            requestBuilder.chainRequest(handler);
        }

        // Execute request
        requestBuilder.build().executeRequest(request);
    }

    /**
     * Handle new appointments being created
     */
    public static void handleOpenCreateAppointment(Fragment fragment) {
        // Without a selected event, nothing opens.
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }

        TimeZone eventTimeZone = TimeZone.getTimeZone(event.getTimeZone());
        // Falls back to the current time when no custom start time can be derived.
        Date startTime = DateUtility.getCustomActivityStartDateTime(new Date(), eventTimeZone);
        if (startTime == null) {
            startTime = new Date();
        }

        Intent createIntent = EditScheduleItemIntentBuilder.newInstance(event)
                .startDate(startTime)
                .title(fragment.getString(R.string.schedule_item_form_title))
                .build(fragment.getContext());

        if (createIntent != null) {
            fragment.startActivityForResult(createIntent, 1234);
        }
    }

    /**
     * False without an event, and false whenever external appointments apply (the ext_appts_option
     * feature is on and the mode is "other"). Otherwise it is false only for a logged-in user on a
     * core event without a CORE invitation source. Logged-out users are allowed.
     */
    public static boolean isAppointmentCreationAllowed(Event event) {
        if (event == null) {
            return false;
        }

        // Whether the user is logged in
        boolean isLoggedIn = !TextUtils.isEmpty(User.getInstance().getAccessToken());

        // Whether the event uses core appointments
        boolean isCoreAppointmentCapable = EventKt.useCoreAppointments(event);

        // Whether the event uses external appointments
        boolean isExternalAppointmentCapable =
                ApplicationSettings.isFeatureEnabled("ext_appts_option") &&
                "other".equals(event.getAppointmentMode());

        // Whether the user has a core invitation source
        boolean userHasCoreInvitationSource = "CORE".equalsIgnoreCase(User.getInstance().getInvitationSource());

        // Logged-in users of core appointment events need a core invitation source
        return !(isLoggedIn && isCoreAppointmentCapable && !userHasCoreInvitationSource) && !isExternalAppointmentCapable;
    }

    /**
     * Handles an appointment creation request for the selected event.
     */
    public static void handleAppointmentCreationRequest(String source) {
        // Does nothing when no event is selected.
        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent != null) {
            handleAppointmentCreationRequest(selectedEvent.getAppointmentMode(), source);
        }
    }

    /**
     * Shows a toast for an activity result.
     */
    public static void handleActivityResultToast(Context context, int resId) {
        // Display the toast only when using core appointments
        if (EventKt.useCoreAppointments(Event.getSelectedEvent())) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }
}
