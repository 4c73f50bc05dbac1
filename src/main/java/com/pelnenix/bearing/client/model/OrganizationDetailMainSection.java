/*
 * Holds the values shown at the top of an organization's detail screen. The nested Builder writes
 * straight into one private instance and build() hands out that same instance. The bookmark and
 * note flags stay settable afterwards, so the screen can flip them in place. The callback is set
 * separately and is not parceled: writeToParcel and the Parcel constructor carry only the four
 * strings and two flags, in the same order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The head of an organization's detail screen: name, logo, its location (a button to it), and the note and
 * bookmark buttons.
 */
public class OrganizationDetailMainSection implements Parcelable {

    /**
     * Not written to the parcel, so a section rebuilt from a Parcel has a null callback until
     * setDetailMainCallback is called again.
     */
    private BasicDetailMainCallback detailMainCallback;
    private String name;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private boolean isBookmarked;
    private boolean hasNote;

    public static class Builder {
        /**
         * The builder owns a single section and mutates it; build() returns that object itself, so
         * calling builder methods after build(), or calling build() twice, changes and yields the
         * same instance.
         */
        private final OrganizationDetailMainSection section = new OrganizationDetailMainSection();

        public Builder name(String name) {
            section.name = name;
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

        public Builder isBookmarked(boolean isBookmarked) {
            section.isBookmarked = isBookmarked;
            return this;
        }

        public Builder hasNote(boolean hasNote) {
            section.hasNote = hasNote;
            return this;
        }

        public OrganizationDetailMainSection build() {
            return section;
        }
    }

    /**
     * Private, so instances come only from the Builder or from a Parcel.
     */
    private OrganizationDetailMainSection() {
    }

    public BasicDetailMainCallback getDetailMainCallback() {
        return detailMainCallback;
    }

    public void setDetailMainCallback(BasicDetailMainCallback detailMainCallback) {
        this.detailMainCallback = detailMainCallback;
    }

    public String getName() {
        return name;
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

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same position in both methods, or every later value shifts.
     */
    protected OrganizationDetailMainSection(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any non-zero byte reads back as
        // true.
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        dest.writeByte((byte) (hasNote ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a section through the Parcel constructor; the callback is not restored.
     */
    public static final Creator<OrganizationDetailMainSection> CREATOR = new Creator<OrganizationDetailMainSection>() {
        @Override
        public OrganizationDetailMainSection createFromParcel(Parcel source) {
            return new OrganizationDetailMainSection(source);
        }

        @Override
        public OrganizationDetailMainSection[] newArray(int size) {
            return new OrganizationDetailMainSection[size];
        }
    };
}
