package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment, and provides a tab host
 */
public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment {

	protected FragmentTabHost tabHost;
	private int tab = 0;

	/*
	 * Provides access to the view with id notifications_badge_count if it exists in the xml view provided
	 */
	protected TextView notificationsCountView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);

		if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
			tab = savedInstanceState.getInt("tab");
		}

		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(tab);

		updateTheme();
	}

	@Override
	protected void updateTheme() {
		if (tabHost == null) {
			return; // tab host not initialized, dont update theme
		}

		// Set up the tab colors with TabManager.
		AViewController activity = ((AViewController) getActivity());
		int actionBarBackgroundColor = activity.getActionBarBackgroundColor();
		int themeColor = activity.getActionBarTitleColor();
		TabManager tabManager = new TabManager(actionBarBackgroundColor, themeColor, getResources());

		TabWidget tabWidget = tabHost.getTabWidget();
		if (tabWidget != null) {
			tabManager.theme(tabWidget);
		}
	}


	/**
	 * Method that is called when updating the count for the notification badge
	 *
	 * @return the string for the new count
	 */
	protected abstract String getNotificationsCount();

	/**
	 * Method that cares about updating the notifications badge
	 */
	public void updateNotificationsBadgeCount() {
		if (notificationsCountView == null) return;

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return getNotificationsCount();
			}

			@Override
			protected void onPostExecute(String count) {
				notificationsCountView.setText(count);

				if (null == count || "0".equals(count)) {
					notificationsCountView.setVisibility(View.GONE);
				} else {
					notificationsCountView.setVisibility(View.VISIBLE);
				}
			}
		};
		AsyncTaskInstrumentation.execute(task, new Void[0]);
	}
}
