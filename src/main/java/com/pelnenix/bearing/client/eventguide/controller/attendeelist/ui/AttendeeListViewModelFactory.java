/*
 * Lets a ViewModelProvider create an AttendeeListViewModel with the event oid and the starting
 * search term, which the default no-argument factory cannot supply.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

public class AttendeeListViewModelFactory extends ViewModelProvider.NewInstanceFactory {

	private final String eventOid;
	private final String searchTerm;

	public AttendeeListViewModelFactory(String eventOid, String searchTerm) {
		this.eventOid = eventOid;
		this.searchTerm = searchTerm;
	}


	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		// modelClass is not checked, so the result is always an AttendeeListViewModel whatever
		// class is requested.
		return (T) new AttendeeListViewModel(eventOid, searchTerm);
	}
}
