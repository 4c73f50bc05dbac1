/*
 * Holds the values shown at the top of a person's detail screen. The nested Builder writes
 * straight into one private instance and build() returns that same object. The bookmark and note
 * flags stay settable afterwards for in-place updates. The callback is set apart from the builder
 * and is left out of the parcel: only the four strings and two flags are written and read back, in
 * matching order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The head of a person's detail screen: name, job title, organization, picture, and the note and bookmark buttons.
 */
public class PersonDetailMainSection implements Parcelable {

    /**
     * Not parceled; after unparcelling it is null until setDetailMainCallback is called again.
     */
    private BasicDetailMainCallback detailMainCallback;
    private String name;
    private String jobTitle;
    private String organization;
    private String imageUrl;
    private boolean isBookmarked;
    private boolean hasNote;

    public static class Builder {
        /**
         * One shared section is mutated by every builder call, and build() returns it as is, so
         * later builder calls change an already built section.
         */
        private final PersonDetailMainSection section = new PersonDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            section.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization) {
            section.organization = organization;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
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

        public PersonDetailMainSection build() {
            return section;
        }
    }

    /**
     * Private, so sections come only from the Builder or from a Parcel.
     */
    private PersonDetailMainSection() {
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

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getImageUrl() {
        return imageUrl;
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
     * Must read name, jobTitle, organization and imageUrl, then the two flag bytes, in the order
     * writeToParcel writes them; otherwise values land in the wrong fields.
     */
    protected PersonDetailMainSection(Parcel in) {
        name = in.readString();
        jobTitle = in.readString();
        organization = in.readString();
        imageUrl = in.readString();
        // A byte of 1 means true and 0 false; any non-zero byte reads as true.
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(jobTitle);
        dest.writeString(organization);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        dest.writeByte((byte) (hasNote ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PersonDetailMainSection> CREATOR = new Creator<PersonDetailMainSection>() {
        @Override
        public PersonDetailMainSection createFromParcel(Parcel source) {
            return new PersonDetailMainSection(source);
        }

        @Override
        public PersonDetailMainSection[] newArray(int size) {
            return new PersonDetailMainSection[size];
        }
    };
}
