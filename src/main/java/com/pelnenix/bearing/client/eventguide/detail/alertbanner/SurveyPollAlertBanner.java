/*
 * Decides whether a session's poll or survey banner is shown. It weighs a per-event boolean
 * preference that records dismissal against the current time compared with the session's start and
 * end. Instances are made only through the Builder, whose setters may be called in any order; a
 * date that is never set stays null and keeps the banner hidden. dismiss writes the same key that
 * shouldDisplay reads, so a dismissal holds for any later instance with the same event, session
 * and type.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Date;

/**
 * The call to action of a session's live polls (type 0: shown while the session is under way) or surveys (type 1:
 * shown once the session has ended), until the user dismisses it for the session.
 */
public class SurveyPollAlertBanner implements AlertBannerActions {

    private final String eventOid;
    private final String sessionOid;
    private final Date startDateTime;
    private final Date endDateTime;
    private final int type;

    private SurveyPollAlertBanner(Builder builder) {
        eventOid = builder.eventOid;
        sessionOid = builder.sessionOid;
        startDateTime = builder.startDateTime;
        endDateTime = builder.endDateTime;
        type = builder.type;
    }

    /**
     * The key holds both the type and the session oid, so dismissing a session's poll banner does
     * not hide its survey banner; e.g. type 0 and session "s1" give alertBannerDismissed_0_s1.
     */
    private String dismissedKey() {
        return "alertBannerDismissed_" + type + "_" + sessionOid;
    }

    @Override
    public boolean shouldDisplay() {
        if (PreferencesHelper.getBooleanPreferenceForEvent(eventOid, dismissedKey())) {
            return false;
        }
        Date now = new Date();
        // Both bounds are inclusive: at exactly startDateTime or endDateTime the poll banner
        // shows, and a missing bound hides it.
        if (type == 0) {
            return startDateTime != null && endDateTime != null && !now.before(startDateTime) && !now.after(endDateTime);
        }
        // Any type other than 0 takes this branch. It shows only strictly after the end, so at the
        // exact end time the poll banner shows and the survey banner does not.
        return endDateTime != null && now.after(endDateTime);
    }

    @Override
    public void dismiss() {
        PreferencesHelper.setBooleanPreferenceForEvent(eventOid, dismissedKey(), true);
    }

    public static class Builder {
        private String eventOid;
        private String sessionOid;
        private Date startDateTime;
        private Date endDateTime;
        /**
         * Stays 0, the poll rule, when type() is never called.
         */
        private int type;

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder sessionOid(String sessionOid) {
            this.sessionOid = sessionOid;
            return this;
        }

        public Builder startDateTime(Date startDateTime) {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder endDateTime(Date endDateTime) {
            this.endDateTime = endDateTime;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public AlertBannerActions build() {
            return new SurveyPollAlertBanner(this);
        }
    }
}
