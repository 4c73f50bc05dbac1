/*
 * Holds paged attendee data for one event and keeps it current. The constructor builds a data
 * source factory from the stored sort order and the initial search term. It wraps the factory's
 * paged list in LiveData that pairs each list with the current source's loading message. It also
 * registers a content observer on the event's attendees URI and a local receiver for user updates.
 * Both listeners call invalidateDatasource so the list reloads, and the receiver also recomputes
 * hiddenOnAttendeeList. onCleared unregisters both listeners, which ties their lifetime to this
 * ViewModel.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.data.AttendeeListDataSourceFactory;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

public class AttendeeListViewModel extends ViewModel {

	public final LiveData<AttendeeListLoadingResult> loadingResult;
	private AttendeeListDataSourceFactory dataSourceFactory;

	private final String eventOid;
	public ContentObserver contentObserver;

	/**
	 * True when the signed-in user is not visible on this event's list, and always false when
	 * nobody is authenticated. It is set with postValue, so observers get the value asynchronously
	 * on the main thread.
	 */
	public final MutableLiveData<Boolean> hiddenOnAttendeeList = new MutableLiveData<>();
	private BroadcastReceiver receiver;

	public AttendeeListViewModel(String eventOid, String searchTerm) {

		this.eventOid = eventOid;

		PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
		// Pages hold 50 items. With placeholders enabled, the list reports its full size and has
		// null entries for positions not yet loaded.
		configBuilder.setPageSize(50).setEnablePlaceholders(true);
		PagedList.Config config = configBuilder.build();

		dataSourceFactory = new AttendeeListDataSourceFactory(Attendee.AttendeeSortOrder.get(), searchTerm);
		LiveData<PagedList<AttendeeListItem>> attendeeListPaged = new LivePagedListBuilder<>(dataSourceFactory, config).build();

		// The Handler binds to the constructing thread's Looper, so onChange runs there. The
		// constructor must therefore run on a thread that has a Looper.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
				dataSourceFactory.invalidateDatasource();
			}
		};

		// The mapper reads the factory's current data source each time a new list is emitted. If
		// no source exists yet, the message stays null.
		loadingResult = Transformations.map(attendeeListPaged, attendeeList -> {
			String loadingStateMessage = null;
			if (dataSourceFactory.getAttendeeListDataSource().getValue() != null) {
				loadingStateMessage = dataSourceFactory.getAttendeeListDataSource().getValue().getLoadingStateMessage();
			}
			return new AttendeeListLoadingResult(attendeeList, loadingStateMessage);
		});

		setupHiddenOnAttendeeListValue();

		Uri uri = EventContentProvider.buildEntityUri(eventOid, "attendees").build();
		// With notifyForDescendants set to false, only changes notified on exactly this URI
		// trigger a reload.
		ApplicationDelegate.getContext().getContentResolver().registerContentObserver(uri, false, contentObserver);

		registerUserUpdateReceiver();
	}

	private void setupHiddenOnAttendeeListValue() {
		if (AuthenticationHelper.isAuthenticated()) {
			hiddenOnAttendeeList.postValue(!User.getInstance().isVisibleOnAttendeeList(eventOid));
		} else {
			hiddenOnAttendeeList.postValue(false);
		}
	}

	private void registerUserUpdateReceiver() {
		// The receiver is created once and then reused by any later registration.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					switch (action) {
						case "com.pelnenix.userUpdated":
							// A user update can change the user's visibility on the list and the
							// rows shown, so both the flag and the data are refreshed.
							setupHiddenOnAttendeeListValue();
							dataSourceFactory.invalidateDatasource();
							break;
					}
				}
			};
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelnenix.userUpdated");

		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
	}

	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
		unregisterBroadcastReceiver();
	}

	/**
	 * Only forwards the term to the factory. loadingResult and its observers are left in place.
	 */
	public void performSearch(String searchTerm) {
		dataSourceFactory.setSearchTerm(searchTerm);
	}
}
