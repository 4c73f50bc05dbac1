/*
 * Base fragment that calls updateTheme whenever a local "themeUpdated" broadcast arrives while the
 * fragment is started. onStart reports the start to ApplicationStateMonitor and registers a fresh
 * receiver. onStop reports the stop and unregisters that receiver. Subclasses therefore get theme
 * callbacks only between onStart and onStop, and must reapply the theme themselves after a
 * restart.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class ThemeUpdateableFragment extends Fragment implements TraceFieldInterface {

	/**
	 * A new receiver replaces this on every onStart. It is null only before the first start.
	 */
	private BroadcastReceiver receiver;

	@Override
	public void onStart() {
		ApplicationStateMonitor.getInstance().activityStarted();
		super.onStart();

		initThemeUpdatedBroadcastReceiver();
	}

	@Override
	public void onStop() {
		ApplicationStateMonitor.getInstance().activityStopped();
		super.onStop();

		// Guards against an onStop with no earlier onStart, when no receiver exists yet.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
		}
	}

	/**
	 * Subclasses update their themed UI (such as the action bar color or a FragmentTabHost) from within their
	 * implementation of this method. It is called after the theme update broadcast is received.
	 */
	protected abstract void updateTheme();

	private void initThemeUpdatedBroadcastReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter already limits delivery to this action, and the check keeps
				// updateTheme from running for any other intent.
				if ("com.pelnenix.themeUpdated".equals(intent.getAction()))
					updateTheme();
			}
		};

		IntentFilter themeUpdateFilter = new IntentFilter();
		themeUpdateFilter.addAction("com.pelnenix.themeUpdated");

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
		if (manager != null) {
			manager.registerReceiver(receiver, themeUpdateFilter);
		}
	}
}
