/*
 * Holds one attendee directory row as immutable values set through the nested Builder. The display
 * name is worked out once, when the item is built, from the first and last names, the suffix and
 * the event's name order. The raw first and last names are kept only to derive the initials. A
 * builder whose setters were never called gives null for every stored name part.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;

/**
 * One attendee row of the attendee directory, as read from the attendees table.
 */
public class AttendeeListItem {

    private final String oid;
    private final String ident;
    private final String firstName;
    private final String lastName;
    private final String suffix;
    private final String jobTitle;
    private final String organization;
    private final String avatarUrl;
    private final String sectionHeader;
    private final String orderedDisplayName;

    /**
     * Protected so a subclass can build from its own builder. The display name is computed here,
     * so later changes to the builder do not alter an item already built.
     */
    protected AttendeeListItem(Builder builder) {
        oid = builder.oid;
        ident = builder.ident;
        firstName = builder.firstName;
        lastName = builder.lastName;
        suffix = builder.suffix;
        jobTitle = builder.jobTitle;
        organization = builder.organization;
        avatarUrl = builder.avatarUrl;
        sectionHeader = builder.sectionHeader;
        orderedDisplayName = builder.getOrderedDisplayName();
    }

    public String getOid() {
        return oid;
    }

    public String getIdent() {
        return ident;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    /**
     * @return the name in the event's display order (first last, or last, first), with the suffix
     */
    public String getOrderedDisplayName() {
        return orderedDisplayName;
    }

    /**
     * @return the first letters of the first and last names, upper case
     */
    public String getInitials() {
        // Trimming before taking the first character skips leading spaces: firstName " anna " and
        // lastName "lee" give "AL". A null or blank part adds nothing, so with both missing the
        // result is an empty string.
        StringBuilder initials = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            initials.append(firstName.trim().charAt(0));
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            initials.append(lastName.trim().charAt(0));
        }
        return initials.toString().toUpperCase();
    }

    public static class Builder {
        private String oid;
        private String ident;
        private String firstName;
        private String lastName;
        private String suffix;
        private String jobTitle;
        private String organization;
        private String avatarUrl;
        private String sectionHeader;
        /**
         * Used only to compute the display name; the built item does not keep the order itself.
         */
        private Attendee.AttendeeDisplayOrder nameDisplayOrder;

        public Builder oid(String oid) {
            this.oid = oid;
            return this;
        }

        public Builder ident(String ident) {
            this.ident = ident;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder nameDisplayOrder(Attendee.AttendeeDisplayOrder nameDisplayOrder) {
            this.nameDisplayOrder = nameDisplayOrder;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder sectionHeader(String sectionHeader) {
            this.sectionHeader = sectionHeader;
            return this;
        }

        public String getOrderedDisplayName() {
            // Any value other than lnfn, including null when never set, maps to first-last order.
            int displayOrder = nameDisplayOrder == Attendee.AttendeeDisplayOrder.lnfn
                    ? FullName.DISPLAY_ORDER_LAST_FIRST : FullName.DISPLAY_ORDER_FIRST_LAST;
            // No middle name is passed, so the name is made of first, last and suffix only, in the
            // chosen order.
            return new FullName(firstName, lastName, null, suffix, displayOrder).toString();
        }

        /**
         * Each call makes a new item from the builder's current values, so one builder can produce
         * several items.
         */
        public AttendeeListItem build() {
            return new AttendeeListItem(this);
        }
    }
}
