/*
 * Carries what the head of a location's detail screen shows: name, map url, coordinates, and the
 * bookmark and note state. An instance is made only through its Builder or from a Parcel. After
 * that, only the bookmark flag, the note flag and the callback can change. The callback is not
 * parceled, so it must be set again on a section read back from a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The head of a location's detail screen: its name, where it is on the map (and the url of its map), and the note
 * and bookmark buttons.
 */
public class LocationDetailMainSection implements Parcelable {

    /**
     * Not written to the Parcel, so it is null after createFromParcel until setDetailMainCallback
     * is called.
     */
    private BasicDetailMainCallback detailMainCallback;
    private String name;
    private String url;
    private Double latitude;
    private Double longitude;
    private boolean isBookmarked;
    private boolean hasNote;

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same object, so building twice
         * gives one shared section, and later builder calls still change it.
         */
        private final LocationDetailMainSection section = new LocationDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder url(String url) {
            section.url = url;
            return this;
        }

        public Builder latitude(Double latitude) {
            section.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            section.longitude = longitude;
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

        public LocationDetailMainSection build() {
            return section;
        }
    }

    /**
     * Private, so callers must go through the Builder.
     */
    private LocationDetailMainSection() {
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

    public String getUrl() {
        return url;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Lets the screen update the flag after a tap without building a new section.
     */
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    protected LocationDetailMainSection(Parcel in) {
        name = in.readString();
        url = in.readString();
        // readValue, paired with writeValue, keeps a null coordinate null instead of turning it
        // into 0.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        // Each boolean is written as one byte, 1 or 0, in the order the constructor reads them.
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        dest.writeByte((byte) (hasNote ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationDetailMainSection> CREATOR = new Creator<LocationDetailMainSection>() {
        @Override
        public LocationDetailMainSection createFromParcel(Parcel source) {
            return new LocationDetailMainSection(source);
        }

        @Override
        public LocationDetailMainSection[] newArray(int size) {
            return new LocationDetailMainSection[size];
        }
    };
}
