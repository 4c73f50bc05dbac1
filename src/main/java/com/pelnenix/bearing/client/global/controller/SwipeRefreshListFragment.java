/*
 * Wraps the list fragment's view in a pull-to-refresh layout that becomes the fragment's root, and
 * tells that layout when the list is scrolled away from its top.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class SwipeRefreshListFragment extends ListViewFragment {
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(inflater.getContext());
		// The inherited view, including any tablet top padding, becomes the layout's child and
		// fills it.
		mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mSwipeRefreshLayout;
	}

	/**
	 * Have to override canChildScrollUp() because SwipeRefreshLayout only
	 * checks if the first child view can scroll up,
	 * but the first child view here is not the ListView.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			final ListView listView = getListView();
			// Direction -1 asks whether the list can scroll up. Example: with item 3 at the top
			// this returns true and a pull scrolls the list; at the top, or with the list hidden,
			// it returns false and the pull starts a refresh.
			return listView.getVisibility() == VISIBLE && ViewCompat.canScrollVertically(listView, -1);
		}
	}

}
