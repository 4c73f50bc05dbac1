package com.pelnenix.bearing.analytics;

import android.content.Context;

import com.pelnenix.bearing.analytics.facts.CCFact;
import com.pelnenix.util.CCLogger;

import java.util.UUID;

/**
 * Fact tracking and the analytics session id. Facts are recorded through {@link AnalyticsEngine}.
 */
public class CCAnalyticsExtentions {

    private static final String TAG = "CCAnalyticsExtentions";
    private static final String PREFS = "com.pelnenix.analytics";
    private static final String PREF_SESSION_ID = "session_id";

    private static String sessionId;

    /** Builds a fact when it is tracked. */
    public interface FactSupplier {
        CCFact get();
    }

    /**
     * Builds the fact with the supplier and records it. Analytics must never break the caller, so a supplier
     * that fails is only logged.
     */
    public static void trackFact(FactSupplier supplier) {
        try {
            CCFact fact = supplier.get();
            if (fact != null) {
                AnalyticsEngine.record(fact.getName(), fact.getValues());
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "trackFact", "Could not build fact", e);
        }
    }

    /** The current analytics session id (kept across restarts until regenerated, e.g. on logout). */
    public static synchronized String getSessionId(Context context) {
        if (sessionId == null && context != null) {
            sessionId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_SESSION_ID, null);
        }
        if (sessionId == null) {
            regenerateSessionId(context);
        }
        return sessionId;
    }

    /** Starts a new analytics session. */
    public static synchronized void regenerateSessionId(Context context) {
        sessionId = UUID.randomUUID().toString();
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_SESSION_ID, sessionId).apply();
        }
    }
}
