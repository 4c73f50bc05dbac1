/*
 * Backs a login prompt dialog: it reads the event name and icon URL from the dialog's arguments,
 * finds the hosting EventGuideController by unwrapping the context, and passes login and close
 * actions to it. On destroy it logs a dismissal to analytics unless onLogin ran first, then lets
 * the controller run its deferred player actions.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

public class LoginPromptViewModel {
    private final String eventIconUrl;
    private final String eventName;
    /**
     * Starts true so that any teardown without a login counts as a dismissal; only onLogin sets it
     * to false, and logDismissMetrics reads it.
     */
    private boolean cancelled = true;

    public LoginPromptViewModel(Bundle args) {
        eventIconUrl = args.getString("event_thumb_url");
        eventName = args.getString("name");
    }

    public String getEventIconUrl() {
        return eventIconUrl;
    }

    /**
     * The template takes the event name as its only argument, e.g. "Welcome to %s" with name
     * "Expo" gives "Welcome to Expo"; a missing "name" argument formats as "null".
     */
    public String eventTitle(String template) {
        return String.format(template, eventName);
    }

    public EventGuideController getEventGuideController(Context context) {
        // A view's context may wrap the activity in theme wrappers, so this walks down the base
        // contexts until it reaches an EventGuideController or a context that is not a
        // ContextThemeWrapper, in which case null is returned.
        while (context instanceof ContextThemeWrapper && !(context instanceof EventGuideController)) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof EventGuideController) {
            return (EventGuideController) context;
        }
        return null;
    }

    public void onLogin(EventGuideController controller) {
        cancelled = false;
        if (controller != null) {
            controller.logIn();
        }
    }

    public void close(EventGuideController controller) {
        if (controller == null) {
            return;
        }

        DialogFragment fragment = (DialogFragment) controller.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    private void logDismissMetrics() {
        if (cancelled) {
            TrackedParameterMap params = new TrackedParameterMap();
            params.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
            params.put(TrackedParameterType.TYPE, TrackedParameterValue.LOGIN_PROMPT);
            AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, params);
        }
    }

    public void onDestroy(EventGuideController controller) {
        logDismissMetrics();

        if (controller != null) {
            controller.dispatchDeferredPlayerActions();
        }
    }
}
