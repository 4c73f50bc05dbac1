/*
 * Describes one row of the travel data list: an item type, a title string resource, text content
 * and a Calendar. Instances come either from Builder or from a Parcel. writeToParcel and the
 * Parcel constructor must list the four fields in the same order (int, int, String, Serializable).
 * A Parcel is read by position, so a mismatch would shift every later field.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class TravelDataViewItem implements Parcelable {
	private int itemType;
	private int titleStringRes;
	private String content;
	private Calendar calendar;

	/**
	 * Copies the builder's values at this moment, so later builder calls do not change the item.
	 * The Calendar object itself is shared by reference.
	 */
	public TravelDataViewItem(Builder builder) {
		this.itemType = builder.itemType;
		this.titleStringRes = builder.titleStringRes;
		this.content = builder.content;
		this.calendar = builder.calendar;
	}

	/**
	 * @return the itemType
	 */
	public int getItemType() {
		return itemType;
	}

	/**
	 * @return the titleStringRes
	 */
	public int getTitleStringRes() {
		return titleStringRes;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the calendar
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(itemType);
		dest.writeInt(titleStringRes);
		dest.writeString(content);
		// A null calendar is written and read back as null.
		dest.writeSerializable(calendar);
	}

	public static final Parcelable.Creator<TravelDataViewItem> CREATOR = new Parcelable.Creator<TravelDataViewItem>() {
		@Override public TravelDataViewItem createFromParcel(Parcel in) {
			return new TravelDataViewItem(in);
		}

		@Override public TravelDataViewItem[] newArray(int size) {
			return new TravelDataViewItem[size];
		}
	};

	protected TravelDataViewItem(Parcel in) {
		itemType = in.readInt();
		titleStringRes = in.readInt();
		content = in.readString();
		calendar = (Calendar)in.readSerializable();
	}

	/**
	 * Fields left unset stay 0 or null, and build does no validation, so an item with itemType 0
	 * and no content can be created.
	 */
	public static class Builder {
		private int itemType;
		private int titleStringRes;
		private String content;
		private Calendar calendar;

		public Builder itemType(int itemType) {
			this.itemType = itemType;
			return this;
		}

		public Builder titleStringRes(int titleStringRes) {
			this.titleStringRes = titleStringRes;
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder calendar(Calendar calendar) {
			this.calendar = calendar;
			return this;
		}

		public TravelDataViewItem build() {
			return new TravelDataViewItem(this);
		}
	}
}
