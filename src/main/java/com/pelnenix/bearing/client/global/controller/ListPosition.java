/*
 * Records a list's scroll state, the first visible item and its pixel offset, so it can be
 * parcelled across recreation and reapplied to a ListFragment later.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

public class ListPosition implements Parcelable {

	private static final String TAG = "ListPosition";
	
	// used for Views being bundled
	private int scrollPosition;
	private int top;
	private boolean saved;

	public ListPosition() {
		this.saved = false;
	}

	@Override
	public String toString() {
		return "ListPosition [top=" + top + ", scrollPosition="
				+ scrollPosition + ", saved=" + saved + "]";
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; saved is not in the parcel, so any
	 * instance rebuilt from one counts as saved.
	 */
	public ListPosition(Parcel in) {
		this.scrollPosition = in.readInt();
		this.top = in.readInt();
		saved = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(scrollPosition);
		dest.writeInt(top);
	}

	public static final Creator<ListPosition> CREATOR = new Creator<ListPosition>() {
		public ListPosition createFromParcel(Parcel in) {
			return new ListPosition(in);
		}

		public ListPosition[] newArray(int size) {
			return new ListPosition[size];
		}
	};

	public boolean saveListPosition(final ListFragment fragment) {

		// Returns false, leaving the stored values untouched, when there is no fragment or view
		// yet.
		if (fragment == null || fragment.getView() == null) {
			return false;
		}

		final ListView listView = fragment.getListView();
		if (listView == null) {
			return false;
		}

		// Example: if item 5 is first visible and scrolled 20 pixels above the list top, this
		// stores 5 and -20; with no child view the offset is 0.
		scrollPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		saved = true;

		return true;
	}

	public void restoreListPosition(final ListFragment fragment) {

		if (fragment.getView() == null) {
			return;
		}

		final ListView listView = fragment.getListView();

		if (listView != null) {
			// Posted to the list's queue so the selection is applied after the current work, such
			// as a pending layout, has run.
			listView.post(new Runnable() {
				public void run() {
					listView.setSelectionFromTop(scrollPosition, top);
				}
			});
		}
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public int getTop() {
		return top;
	}

}
