package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds search UI state: the text being typed, whether the search view is expanded, and the last
 * submitted text. It carries that state through a Parcel. The getters turn null text into empty
 * strings, so writeToParcel always writes non-null strings. Values read back are plain Strings, so
 * any styling in a CharSequence is lost.
 */
public class SearchParcel implements Parcelable {

    CharSequence ongoingSearch;
    boolean searchExpanded;
    CharSequence submittedSearch;

    public SearchParcel() {

    }

    public SearchParcel(Parcel in) {
        // The read order must match writeToParcel: ongoing text, the expanded flag as an int, then
        // submitted text.
        ongoingSearch = in.readString();
        searchExpanded = in.readInt() == 1;
        submittedSearch = in.readString();
    }

    public CharSequence getOngoingSearch() {
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(CharSequence ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    public CharSequence getSubmittedSearch() {
        return submittedSearch != null ? submittedSearch : "";
    }

    public void setSubmittedSearch(CharSequence submittedSearch) {
        this.submittedSearch = submittedSearch;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The null-safe getter supplies "" for unset text before toString, so null is never
        // written.
        dest.writeString(getOngoingSearch().toString());
        // The boolean travels as 1 or 0, and the constructor treats only 1 as true.
        dest.writeInt(searchExpanded ? 1 : 0);
        dest.writeString(getSubmittedSearch().toString());
    }

    public static final Parcelable.Creator<SearchParcel> CREATOR = new Parcelable.Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel source) {
            return new SearchParcel(source);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
