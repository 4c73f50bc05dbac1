/*
 * Immutable holder of a page detail header's name, image URL and description. The Builder collects
 * values in its own fields, and build() creates a new section on each call, so one builder can be
 * reused. The parcel form writes the three strings in field order, and the Parcel constructor
 * reads them back through the private constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The head of a page's detail screen: its name, main image and text.
 */
public class PageDetailMainSection implements Parcelable {

    private final String name;
    private final String imageUrl;
    private final String description;

    public static class Builder {
        private String name;
        private String imageUrl;
        private String description;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public PageDetailMainSection build() {
            // Values never set stay null; each call returns a separate section from the builder's
            // current values.
            return new PageDetailMainSection(name, imageUrl, description);
        }
    }

    private PageDetailMainSection(String name, String imageUrl, String description) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    protected PageDetailMainSection(Parcel in) {
        // Java evaluates arguments left to right, so the three reads fill name, imageUrl and
        // description in the order writeToParcel wrote them; reordering either side swaps fields.
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PageDetailMainSection> CREATOR = new Creator<PageDetailMainSection>() {
        @Override
        public PageDetailMainSection createFromParcel(Parcel source) {
            return new PageDetailMainSection(source);
        }

        @Override
        public PageDetailMainSection[] newArray(int size) {
            return new PageDetailMainSection[size];
        }
    };
}
