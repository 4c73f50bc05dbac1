package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ScheduleSectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyScheduleListFragment extends ABaseListViewFragment implements CCContentObserver.ContentObserverWrapper {

	private static final String TAG = "MyScheduleListFragment";
	/**
	 * Shared by all instances. getSelectedDate sets the event time zone on it before every parse,
	 * so a zone left by an earlier call never carries over.
	 */
	private static final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	ScheduleItemDataSourceAdapter _adapter = null;
	HourlyScheduleItemModel _model = null;

	private BroadcastReceiver receiver;
	private ContentObserver observer;
	private CCContentObserver contentObserver;

	// This is added to regularly update times and visuals as new times take effect for markers and the time indicator.
	private Runnable timeIndicatorTask;
	private final Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_card_list, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupDataSourceWithParameters();
	}

	private void registerScheduleUpdateReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateView();
				}
			};
		}
		IntentFilter intentFilter = new IntentFilter("com.pelnenix.schedule.updated");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	// Reloads the model's data
	protected void updateView() {
		_model.refreshData();
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private void updateVisibleViews() {
		ListView listView = getListView();
		if (listView == null) {
			return;
		}

		int startPosition = listView.getFirstVisiblePosition();
		int endPosition = listView.getLastVisiblePosition();

		Calendar calendar = Calendar.getInstance();

		// getChildAt counts from the first visible child, not from the adapter position. For
		// example, positions 10 to 14 map to children 0 to 4.
		for (int elementPosition = 0; elementPosition <= (endPosition - startPosition); elementPosition++) {
			View visibleView = listView.getChildAt(elementPosition);
			if (visibleView instanceof SummaryScheduleItemView) {
				((SummaryScheduleItemView)visibleView).update();
			} else if (visibleView instanceof ScheduleItemHeaderLayout) {
				((ScheduleItemHeaderLayout)visibleView).update(calendar);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Update the display, in case the date has changed since we were last started.
		updateVisibleViews();

		// Schedule the task to update the display as new times takes effect.
		if (timeIndicatorTask == null) {
			timeIndicatorTask = new Runnable() {
				@Override
				public void run() {
					// The view may be gone by the time this runs; stop rescheduling then.
					if (getView() != null) {
						updateVisibleViews();
						// The task re-posts itself, so only one chain should run at a time. onStop
						// removes it before the next onStart posts it again.
						handler.postDelayed(timeIndicatorTask, getTimeTillNextMarkerUpdate(Calendar.getInstance()));
					}
				}
			};
		}
		// Posting without a delay runs the first update on the next loop pass. Later runs are
		// spaced by getTimeTillNextMarkerUpdate.
		if (!handler.post(timeIndicatorTask)) {
			CCLogger.verbose(TAG, "onStart: ", "unable to add timer task.");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The receiver and observer live from attach to detach, so updates arrive even while
		// stopped.
		registerScheduleUpdateReceiver();
		registerContentObserver();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		unregisterReceiver();
		unregisterContentObserver();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Remove any scheduled tasks
		handler.removeCallbacks(timeIndicatorTask);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep the incoming arguments in the saved state.
		if (getArguments() != null) {
			// The arguments are copied next to the model, so the saved bundle carries selectedDate
			// as well.
			outState.putAll(getArguments());
		}
		outState.putParcelable("model", _model);
	}

	/**
	 * Gets the time before it's time to update the marker (start/end time) with new information.
	 * Markers are updated on quarter hours.
	 * @param now the currently known time, used to compute the next update time.
	 * @return time until it's time to update, in milliseconds.
	 */
	private long getTimeTillNextMarkerUpdate(Calendar now) {
		int intNow = now.get(Calendar.MINUTE);
		// Seconds are ignored. At 10:37:20, 37 % 15 = 7, so the wait is 8 minutes (480000 ms) and
		// the task fires at 10:45:20.
		long nextMarkerUpdate = intNow % 15;
		if (nextMarkerUpdate > 0) {
			nextMarkerUpdate = TimeUnit.MINUTES.toMillis(15 - nextMarkerUpdate);
		} else {
			// On a quarter hour, check in again in 15 mins
			nextMarkerUpdate = TimeUnit.MINUTES.toMillis(15L);
		}
		return nextMarkerUpdate;
	}

	@Override
	protected void setupDataSource(Bundle savedInstanceState) {
		// Nothing to set up without a view
		if (getView() == null) {
			return;
		}

		// The adapter for the data model
		_adapter = new ScheduleItemDataSourceAdapter(ActiveEventHelper.getActiveEvent(this));

		// See if we've been fully loaded before by checking the saved instance state
		if (savedInstanceState != null) {
			// Reads the key written in onSaveInstanceState.
			_model = (HourlyScheduleItemModel) savedInstanceState.getParcelable("model");
		}
		if (_model == null) {
			// We have not. Create a new one.
			_model = new HourlyScheduleItemModel();
		}

		// Update the filters on the list data.
		Date selectedDate = getSelectedDate();
		if (selectedDate != null) {
			// The query uses the raw argument string. It is set only when that string parses in
			// the event time zone.
			_model.setQuery(getSelectedDateArgument());
		}

		// So the adapter knows when models change
		_model.addDelegate(_adapter);

		// The adapter always needs to have the model, and the delegate if they're different objects
		_adapter.setModel(_model);
		_adapter.setDelegate(this);

		ListAdapter listAdapter = new ScheduleSectionedListDataSourceAdapter(getActivity(), _adapter, _model, R.layout.list_item_my_schedule_separator, R.id.my_schedule_separator_hour, ActiveEventHelper.getActiveEvent(this));

		// Give the model to the list adapter
		setListAdapter(listAdapter);

		// Load unless the model is already loaded or currently loading
		if (!_model.isLoaded() && Model.ModelState.loading != _model.getState()) {
			_model.loadWithMore(false);
		}

		int selectedHour = getSelectedHour(selectedDate);
		// Position is twice the chosen hour. Today at 14:xx selects row 26, and any other day
		// selects row 14.
		getListView().setSelection(selectedHour);
	}

	private Date getSelectedDate() {
		// This is assumed to be null or a yyyy-MM-dd date string.
		String selectedDateString = getSelectedDateArgument();
		if (selectedDateString == null) {
			return null;
		}
		TimeZone eventTimeZone = Event.getSelectedEventTimeZone();
		if (eventTimeZone == null) {
			return null;
		}

		try {
			selectedDateFormat.setTimeZone(eventTimeZone);
			return selectedDateFormat.parse(selectedDateString);
		} catch (ParseException | NullPointerException ex) {
			return null;
		}
	}

	private String getSelectedDateArgument() {
		Bundle arguments = getArguments();
		if (arguments == null) {
			return null;
		}

		return arguments.getString("selectedDate");
	}

	@Override
	public void setupFastScroll() {
		getListView().setFastScrollEnabled(false);
	}

	/**
	 * Returns the list position to select for the given date. If the date is today in the event's time zone,
	 * the hour before the current hour is used, otherwise 7am. The hour is doubled to get the list position.
	 * If the event has no time zone, 7 is returned as is.
	 * @return the list position to select.
	 */
	protected int getSelectedHour(Date eventDate) {
		int currentHour = 7;
		TimeZone eventTimeZone = Event.getSelectedEventTimeZone();
		if (eventTimeZone == null) {
			return currentHour;
		}

		if (eventDate == null) {
			return currentHour * 2;
		}

		// Both the selected day and the current hour are read in the event's time zone, not the
		// device's.
		Calendar eventCalendar = Calendar.getInstance(eventTimeZone);
		eventCalendar.setTime(eventDate);
		if (DateUtility.isToday(eventCalendar)) {
			Calendar currentCal = Calendar.getInstance(eventTimeZone);
			currentHour = currentCal.get(Calendar.HOUR_OF_DAY) - 1;
		}

		// Two list rows per hour
		return currentHour * 2;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void registerContentObserver() {
		Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
		// With no active event, nothing is registered. unregisterContentObserver copes because
		// contentObserver stays null.
		if (activeEvent == null) {
			CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
			return;
		}

		// The Handler binds to the thread running onAttach, so onChange and updateView run on that
		// thread.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				updateView();
			}
		};

		if (contentObserver == null) {
			contentObserver = new CCContentObserver(this);
		}
		Uri myScheduleUri = EventContentProvider.buildListUri(activeEvent, "my-schedule").build();
		contentObserver.registerSelf(myScheduleUri, false);
	}

	private void unregisterContentObserver() {
		if (contentObserver != null) {
			contentObserver.unregisterSelf();
			// Cleared so the next attach builds a new wrapper for the then-active event.
			contentObserver = null;
		}

		observer = null;
	}

	@Override
	public ContentObserver getContentObserver() {
		return observer;
	}

	@Override
	public Context getContext() {
		return getActivity();
	}
}
