package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;

public abstract class ListViewFragment extends ABaseListViewFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (ApplicationDelegate.isTablet()) {
			// add padding to top of list view in order to offset the top shadow from being clipped
			// by ListActivity (cool) on Tablet (freak out).
			view.setPadding(0, 1, 0, 0);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The data source is set up only once the view exists.
		setupDataSourceWithParameters();
	}

	protected AccessHandler getAccessHandler() {
		// Returns null when no fragment is tagged "access_handler".
		return (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
	}
}
