package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionRuleCheckRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingRequestHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Runs a request to add a session to the schedule or remove it, behind the checks it needs.
 */
public class SessionRequirements {

    /**
     * Registration with the hub (session capacity): needs a logged-in user.
     */
    public static void handleSessionSchedulingRequest(String eventOid, Session session, boolean register, TrackedParameterContext context) {
        LoginRequiredRequestHandler login = new LoginRequiredRequestHandler();
        login.setLoginRequiredDialogType("sessionSchedulingDialog-general-login-required");
        execute(login, new SessionSchedulingRequest(eventOid, session, register, context));
    }

    /**
     * Adding to the local schedule, synced when the user has an account.
     */
    public static void handleSessionSchedulingRequestLegacy(String eventOid, Session session, boolean register, TrackedParameterContext context) {
        OptionalLoginRequestHandler login = new OptionalLoginRequestHandler();
        login.setAppSettingCheckKey("loginToSyncSchedule");
        execute(login, new SessionSchedulingRequest(eventOid, session, register, context));
    }

    private static void execute(RequestHandler login, SessionSchedulingRequest request) {
        new RequestBuilder()
                .chainRequest(login)
                .chainRequest(new SessionRuleCheckRequestHandler())
                .chainRequest(new SessionSchedulingRequestHandler())
                .build()
                .executeRequest(request);
    }
}
