/*
 * Holds an int icon and a Calendar date for a header row. It is built through Builder and passed
 * between components as a Parcelable. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them, icon then date, because a Parcel is read by position. The two methods
 * must therefore change together.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class TravelDataViewHeaderItem implements Parcelable {
	private int icon;
	private Calendar date;

	private TravelDataViewHeaderItem(Builder builder) {
		icon = builder.icon;
		date = builder.date;
	}

	/**
	 * @return the icon
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * @return the date
	 */
	public Calendar getDate() {
		return date;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(icon);
		// The Calendar goes through Java serialization, and a null date comes back as null.
		dest.writeSerializable(date);
	}

	public static final Parcelable.Creator<TravelDataViewHeaderItem> CREATOR = new Parcelable.Creator<TravelDataViewHeaderItem>() {
		@Override public TravelDataViewHeaderItem createFromParcel(Parcel in) {
			return new TravelDataViewHeaderItem(in);
		}

		@Override public TravelDataViewHeaderItem[] newArray(int size) {
			return new TravelDataViewHeaderItem[size];
		}
	};

	protected TravelDataViewHeaderItem(Parcel in) {
		icon = in.readInt();
		date = (Calendar)in.readSerializable();
	}

	/**
	 * Unset fields stay 0 and null, and build performs no checks on them.
	 */
	public static class Builder {
		private int icon;
		Calendar date;

		public Builder icon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder date(Calendar date) {
			this.date = date;
			return this;
		}

		public TravelDataViewHeaderItem build() {
			return new TravelDataViewHeaderItem(this);
		}
	}
}
