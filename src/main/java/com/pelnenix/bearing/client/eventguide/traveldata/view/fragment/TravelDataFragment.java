/*
 * Shows travel data as a list. newInstance flattens each ITravelData's detailed list items into
 * one parcelable list and stores it, together with the last sync time, in the fragment arguments.
 * onViewCreated reads both back into a TravelDataAdapter and binds it to the recycler view.
 * Because the data travels in the arguments, it is still there when the framework recreates the
 * fragment.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.ITravelData;
import com.pelnenix.bearing.client.eventguide.traveldata.view.adapter.TravelDataAdapter;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TravelDataFragment extends RecyclerFragment {

	@Override protected int getContentId() {
		return R.layout.view_travel_data_fragment;
	}

	/**
	 * No content URI is supplied, because the rows come from the fragment arguments instead.
	 */
	@Override protected Uri getListUri() {
		return null;
	}

	/**
	 * Items are appended in input order, so each source's rows stay together. A source returning
	 * null adds nothing, and an empty input gives an empty list. A null lastSyncUpdateAt is still
	 * stored under its key.
	 */
	public static TravelDataFragment newInstance(List<? extends ITravelData> travelDataItems, Calendar lastSyncUpdateAt) {
		TravelDataFragment fragment = new TravelDataFragment();
		Bundle arguments = new Bundle();
		ArrayList<TravelDataViewItem> items = new ArrayList<>();
		for (ITravelData data : travelDataItems) {
			if (data.generateDetailedListItem() != null) {
				items.addAll(data.generateDetailedListItem());
			}
		}
		// These keys must match the ones read back in onViewCreated.
		arguments.putParcelableArrayList("object", items);
		arguments.putSerializable("lastUpdatedTime", lastSyncUpdateAt);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TravelDataAdapter adapter = new TravelDataAdapter();
		if (getArguments() != null && getArguments().containsKey("object")) {
			// The last update time is applied only when the item list is present as well.
			adapter.swapData(new ArrayList<Object>(getArguments().<TravelDataViewItem>getParcelableArrayList("object")));
			if (getArguments().containsKey("lastUpdatedTime")) {
				adapter.setLastUpdatedAt((Calendar)getArguments().getSerializable("lastUpdatedTime"));
			}
		}
		// The adapter is attached even when there are no arguments, which leaves the list empty.
		getRecyclerView().setAdapter(adapter);
	}
}
