/*
 * Holds the data for the top of a session's detail screen. The Builder fills it in once;
 * afterwards setters change the reminder, bookmark, schedule-button, capacity, rating and
 * schedule-action state as the user acts. build() looks up the stored rating by tableName and oid,
 * so both should be given before build. For Parcelable, the Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and the callback is never written.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * The head of a session's detail screen: name, time, image, location, parent session, track and code, and the
 * state of its buttons (note, reminder, schedule, bookmark).
 */
public class SessionDetailMainSection implements Parcelable {

    /**
     * The callback is not parcelled, so a section rebuilt from a Parcel has none until
     * setSessionDetailMainCallback is called again.
     */
    private SessionDetailMainCallback sessionDetailMainCallback;
    private String oid;
    private String tableName;
    private String sessionName;
    private String time;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private String parentName;
    private String parentOid;
    private String trackName;
    private String trackColor;
    private String codeName;
    private String iconName;
    private boolean isSubsession;
    private boolean hasSubsessions;
    private boolean hasReminder;
    private boolean isBookmarked;
    /**
     * Starts true; the Builder cannot change it, only setIsScheduleButtonEnabled can.
     */
    private boolean isScheduleButtonEnabled = true;
    /**
     * No Builder method sets this; it stays 0 until setCapacityStatus is called.
     */
    private int capacityStatus;
    /**
     * Filled in by build(), 0 when no rating is stored.
     */
    private int rating;
    /**
     * Parcelled by ordinal, so it must not be null when writeToParcel runs.
     */
    private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;

    public static class Builder {
        /**
         * The Builder writes straight into this one instance, and build() returns that same
         * object: calling build twice gives the same section, and builder calls made after build
         * still change it.
         */
        private final SessionDetailMainSection section = new SessionDetailMainSection();

        public Builder oid(String oid) {
            section.oid = oid;
            return this;
        }

        public Builder tableName(String tableName) {
            section.tableName = tableName;
            return this;
        }

        public Builder sessionName(String sessionName) {
            section.sessionName = sessionName;
            return this;
        }

        public Builder time(String time) {
            section.time = time;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder locationName(String locationName) {
            section.locationName = locationName;
            return this;
        }

        public Builder locationOid(String locationOid) {
            section.locationOid = locationOid;
            return this;
        }

        public Builder parentName(String parentName) {
            section.parentName = parentName;
            return this;
        }

        public Builder parentOid(String parentOid) {
            section.parentOid = parentOid;
            return this;
        }

        public Builder trackName(String trackName) {
            section.trackName = trackName;
            return this;
        }

        public Builder trackColor(String trackColor) {
            section.trackColor = trackColor;
            return this;
        }

        public Builder codeName(String codeName) {
            section.codeName = codeName;
            return this;
        }

        public Builder iconName(String iconName) {
            section.iconName = iconName;
            return this;
        }

        public Builder isSubsession(boolean isSubsession) {
            section.isSubsession = isSubsession;
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions) {
            section.hasSubsessions = hasSubsessions;
            return this;
        }

        public Builder hasReminder(boolean hasReminder) {
            section.hasReminder = hasReminder;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            section.isBookmarked = isBookmarked;
            return this;
        }

        /**
         * @return the section, with the user's rating of the session read from the event database
         */
        public SessionDetailMainSection build() {
            Rating rating = Rating.findRatingWithTableNameAndEntityOid(section.tableName, section.oid);
            // Falls back to 0 both when no Rating row exists and when the row holds no value, so
            // the unboxing never sees null.
            section.rating = rating != null && rating.getRating() != null ? rating.getRating() : 0;
            return section;
        }
    }

    /**
     * Private, so instances come only from the Builder or from a Parcel.
     */
    private SessionDetailMainSection() {
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.sessionDetailMainCallback = callback;
    }

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return locationOid;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return parentOid;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isSubsession() {
        return isSubsession;
    }

    public boolean hasSubsessions() {
        return hasSubsessions;
    }

    public boolean hasReminder() {
        return hasReminder;
    }

    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean isScheduleButtonEnabled() {
        return isScheduleButtonEnabled;
    }

    public void setIsScheduleButtonEnabled(boolean enabled) {
        this.isScheduleButtonEnabled = enabled;
    }

    public int getCapacityStatus() {
        return capacityStatus;
    }

    public void setCapacityStatus(int capacityStatus) {
        this.capacityStatus = capacityStatus;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public AvailableAction getAvailableScheduleAction() {
        return availableScheduleAction;
    }

    public void setAvailableScheduleAction(AvailableAction action) {
        this.availableScheduleAction = action;
    }

    /**
     * Reached through CREATOR; each read must mirror writeToParcel's order, or fields shift into
     * the wrong slots.
     */
    protected SessionDetailMainSection(Parcel in) {
        oid = in.readString();
        tableName = in.readString();
        sessionName = in.readString();
        time = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        parentName = in.readString();
        parentOid = in.readString();
        trackName = in.readString();
        trackColor = in.readString();
        codeName = in.readString();
        iconName = in.readString();
        // The length must equal the five flags that were written, because readBooleanArray fills a
        // fixed-size array.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        // Indexes 0 to 4 follow the array order written in writeToParcel.
        isSubsession = flags[0];
        hasSubsessions = flags[1];
        hasReminder = flags[2];
        isBookmarked = flags[3];
        isScheduleButtonEnabled = flags[4];
        capacityStatus = in.readInt();
        rating = in.readInt();
        // The ordinal indexes values(), so reordering AvailableAction constants changes what a
        // parcelled section decodes to, and an unknown ordinal throws.
        availableScheduleAction = AvailableAction.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Thirteen strings first, in the same order the Parcel constructor reads them.
        dest.writeString(oid);
        dest.writeString(tableName);
        dest.writeString(sessionName);
        dest.writeString(time);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        dest.writeString(parentName);
        dest.writeString(parentOid);
        dest.writeString(trackName);
        dest.writeString(trackColor);
        dest.writeString(codeName);
        dest.writeString(iconName);
        // The flags go as one array, in the order isSubsession, hasSubsessions, hasReminder,
        // isBookmarked, isScheduleButtonEnabled.
        dest.writeBooleanArray(new boolean[]{isSubsession, hasSubsessions, hasReminder, isBookmarked, isScheduleButtonEnabled});
        dest.writeInt(capacityStatus);
        dest.writeInt(rating);
        // ordinal() is called on the action, so a null set through setAvailableScheduleAction
        // would throw here.
        dest.writeInt(availableScheduleAction.ordinal());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Required by Parcelable so Android can rebuild sections, and arrays of them, from a Parcel.
     */
    public static final Creator<SessionDetailMainSection> CREATOR = new Creator<SessionDetailMainSection>() {
        @Override
        public SessionDetailMainSection createFromParcel(Parcel source) {
            return new SessionDetailMainSection(source);
        }

        @Override
        public SessionDetailMainSection[] newArray(int size) {
            return new SessionDetailMainSection[size];
        }
    };
}
