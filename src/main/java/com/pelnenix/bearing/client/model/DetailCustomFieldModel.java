/*
 * Carries a custom field's title, text and string type, built once through its Builder and read
 * through getters. It implements Parcelable by writing and reading the three strings in the same
 * order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailCustomFieldModel implements Parcelable {
    /**
     * These fields have no setters, so apart from same-package access they stay as the builder or
     * parcel set them.
     */
    String title;
    String text;
    String stringType;

    /**
     * Values that are not set stay null in the built model, and each setter returns the builder
     * for chaining.
     */
    public static class Builder {
        String title;
        String text;
        String stringType;

        public DetailCustomFieldModel build() {
            return new DetailCustomFieldModel(this);
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder stringType(String stringType) {
            this.stringType = stringType;
            return this;
        }
    }

    private DetailCustomFieldModel(Builder builder) {
        title = builder.title;
        text = builder.text;
        stringType = builder.stringType;
    }

    /**
     * Reads title, text and stringType in the order writeToParcel writes them, and a null written
     * with writeString reads back as null.
     */
    protected DetailCustomFieldModel(Parcel in){
        this.title = in.readString();
        this.text = in.readString();
        this.stringType = in.readString();
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public String getStringType() {
        return this.stringType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeString(this.stringType);
    }

    public static final Creator<DetailCustomFieldModel> CREATOR = new Creator<DetailCustomFieldModel>() {
        @Override
        public DetailCustomFieldModel createFromParcel(Parcel source) {
            return new DetailCustomFieldModel(source);
        }

        @Override
        public DetailCustomFieldModel[] newArray(int size) {
            return new DetailCustomFieldModel[size];
        }
    };
}
