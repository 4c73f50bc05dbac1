/*
 * Holds a string with a collapsed flag that starts as true and can be toggled, and passes both
 * through an Android Parcel. writeToParcel writes the text and then the flag as one byte, and the
 * Parcel constructor reads them back in that same order, so the two must change together.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for making arbitrary text collapsible or expandable. Useful for
 * situations like making a preview of text in list views.
 */
public class ExpandableText implements Parcelable {
    private final String text;
    private boolean isCollapsed = true;
    
    protected ExpandableText(Parcel in) {
        text = in.readString();
        // Any nonzero byte counts as collapsed; writeToParcel only writes 1 or 0.
        isCollapsed = in.readByte() != 0;
    }
    
    public ExpandableText(String text) {
        this.text = text;
    } 
    
    public String getText() {
        return text;
    }

    public void setIsCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeByte((byte) (isCollapsed ? 1 : 0));
    }

    public static final Parcelable.Creator<ExpandableText> CREATOR = new Parcelable.Creator<ExpandableText>() {
        @Override
        public ExpandableText createFromParcel(Parcel in) {
            return new ExpandableText(in);
        }

        @Override
        public ExpandableText[] newArray(int size) {
            return new ExpandableText[size];
        }
    };
}
