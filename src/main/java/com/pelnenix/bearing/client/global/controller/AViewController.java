/*
 * Base activity for the app's screens. It sets up the content view, screen-rotation locking, a
 * shared bitmap cache and a two-level sync indicator in the action bar. The inner
 * SyncIndicatorManager observes the sync handler between onStart and onStop and records the latest
 * sync state. It then shows either a small indeterminate spinner in the menu or a larger custom
 * action bar view with a spinner and text. The small spinner needs the menu captured in
 * onCreateOptionsMenu, so the state is applied again once the menu exists. Subclasses supply the
 * layout id and may override the DB context type, which feeds the resource lookup and picks the
 * action bar colors.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.util.CCLogger;

import java.util.Observable;
import java.util.Observer;

public abstract class AViewController extends BaseGameActivity implements IScreenLockable, SharedBitmapsCacheInterface {
	private static final String TAG = AViewController.class.getSimpleName();

	/**
	 * Keeps the last sync state it has seen, starting at 0. It redraws the indicators only when a
	 * notification carries a different state.
	 */
	public class SyncIndicatorManager implements Observer {
		int state = 0;

		public void onStart() {
			// Calling update directly applies the current state at once, before registering for
			// later changes.
			SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
			if (syncHandler != null) {
				update(syncHandler.getObservable(), false);
			}
			if (syncHandler != null) {
				syncHandler.getObservable().addObserver(this);
			}
		}

		/**
		 * Pairs with onStart so that a stopped activity no longer receives sync updates.
		 */
		public void onStop() {
			SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
			if (syncHandler != null) {
				syncHandler.getObservable().deleteObserver(this);
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			// Assumes the observable it is registered with is a SyncObservable; any other type
			// makes this cast fail.
			SyncObservable syncObservable = (SyncObservable)observable;
			// Example: repeated notifications with state 2 redraw only on the first one. An
			// initial state of 0 draws nothing here, and onOptionsMenuCreated applies it later.
			if (state == syncObservable.getSyncState())
				return;
			state = syncObservable.getSyncState();

			updateState();
		}

		/**
		 * The menu items do not exist before the menu is created, so the stored state is applied
		 * again here.
		 */
		public void onOptionsMenuCreated() {
			updateState();
		}

		/**
		 * State 1 shows only the small spinner, states 2 to 5 use the big bar, and any other value
		 * hides both. Every case except 1 also triggers the one-time first-sync broadcast. State 5
		 * leaves the small spinner as it was.
		 */
		private void updateState() {
			switch (state) {
				case 1:							// sync started, only the small indicator is shown
					hideBigSyncBar();
					showProgressBarIndeterminateOnActionBar();
					break;

				case 2:							// downloading
				case 3:							// unpacking
				case 4:							// cleaning up
					hideProgressBarIndeterminateOnActionBar();
					showBigSyncBar();
					configureBigSyncState(state);
					broadcastFirstSyncCompleteToEventGuide();
					break;

				case 5:							// failed
					configureBigSyncState(state);
					broadcastFirstSyncCompleteToEventGuide();
					break;

				default:
					hideBigSyncBar();
					hideProgressBarIndeterminateOnActionBar();
					broadcastFirstSyncCompleteToEventGuide();
					break;
			}
		}
	}

	/**
	 * Written into the saved instance state under "saved_bundle", but only when it is not empty.
	 */
	final Bundle savedBundle = new Bundle();
	/**
	 * Restored from the saved instance state, or created fresh, in onCreate.
	 */
	private RotationState rotationState;
	private SyncIndicatorManager syncIndicatorManager;
	/**
	 * Lets showBigSyncBar and hideBigSyncBar each do their work once per show/hide cycle.
	 */
	private boolean activityBigSyncEnabled;
	private Menu menu;
	private BitmapsCacheRetainFragment bitmapsCacheFragment;
	private OnBackPressedListener onBackPressedListener;

	/**
	 * Creates the manager lazily if none exists. onCreate also assigns a fresh one.
	 */
	public SyncIndicatorManager getSyncIndicatorManager() {
		if (syncIndicatorManager == null) {
			syncIndicatorManager = new SyncIndicatorManager();
		}
		return syncIndicatorManager;
	}

	protected abstract int specifyContentViewId();

	@Override
	protected void onCreate(Bundle bundle) {
		// Window features have to be requested before setContentView, which is why this comes
		// first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(bundle);

		// A subclass that returns -1 skips setContentView here and sets its own content.
		if (specifyContentViewId() != -1) {
			this.setContentView(specifyContentViewId());
		}

		Intent queryIntent = getIntent();
		// A search intent's query is only logged here.
		if (queryIntent != null && Intent.ACTION_SEARCH.equals(queryIntent.getAction())){
			String query = queryIntent.getStringExtra(SearchManager.QUERY);
			CCLogger.verbose(TAG, "onCreate", "search " + query);
		}
		// On recreation, the saved RotationState is restored and given the current configuration.
		// Otherwise a new one is built from that configuration.
		if (null != bundle && bundle.containsKey("rotationState")) {
			rotationState = bundle.getParcelable("rotationState");
			if (null != rotationState) {
				rotationState.onCreateFromParcel(getResources().getConfiguration());
			}
		} else {
			rotationState = new RotationState(getResources().getConfiguration());
		}
		updateLockState();

		syncIndicatorManager = new SyncIndicatorManager();
		AnalyticsEngine.updateOrientation(ApplicationDelegate.getContext().getResources().getConfiguration());
	}

	@Override
	public void onBackPressed() {
		// A listener that returns true consumes the press; otherwise the default back handling
		// runs.
		boolean backHandled = (onBackPressedListener != null)?onBackPressedListener.onBackPressed():false;
		if (!backHandled) {
			super.onBackPressed();
		}
	}

	@Override protected void onStart() {
		super.onStart();
		getSyncIndicatorManager().onStart();
	}

	@Override protected void onStop() {
		super.onStop();
		getSyncIndicatorManager().onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The progress-indicator menu is inflated in addition to whatever the superclass added.
		// The progress item gets its action layout only if it has none yet.
		final boolean retval = super.onCreateOptionsMenu(menu);
		final MenuInflater menuInflater = getMenuInflater();
		this.menu = menu;
		menuInflater.inflate(R.menu.menu_progress_indicator, menu);

		MenuItem indeterminateProgressItem = menu.findItem(R.id.action_indeterminate_progress);
		if (indeterminateProgressItem != null && indeterminateProgressItem.getActionView() == null) {
			indeterminateProgressItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}

		getSyncIndicatorManager().onOptionsMenuCreated();
		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// the 'up' button is handled as if it was the back button
				onBackPressed();
				return true;
			}
			default: {
				break;
			}
		}
		// Unhandled items return false so that other handlers can process them.
		return false;
	}

	protected DBContext.DBContextType getDBContextType() {
		return DBContext.DBContextType.APP;
	}

	@Override
	public Resources getResources() {
		return getResources(getDBContextType());
	}

	@Override
	public BitmapsCacheRetainFragment getSharedBitmapsCache() {
		// The cache fragment is looked up at most once and never while the activity is finishing
		// or destroyed, so null can be returned then. The key is the selected event oid, or
		// "appTheme" when no event is selected.
		if (bitmapsCacheFragment == null && !isFinishing() && !isDestroyed()) {
			String cacheKey = (Event.getSelectedEventOid() != null) ? Event.getSelectedEventOid() : "appTheme";
			bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), cacheKey, this);
		}
		return bitmapsCacheFragment;
	}

	public void disableScreenRotation() {
		ScreenLocker.disableScreenRotation(this);
	}

	public void enableScreenRotation() {
		ScreenLocker.enableScreenRotation(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("rotationState", this.rotationState);
		if (!savedBundle.isEmpty()) {
			outState.putBundle("saved_bundle", savedBundle);
		}
	}

	public void updateLockState() {
		ScreenLocker.updateLockState(this);
	}

	public int getActionBarBackgroundColor() {
		// The EVENT context uses the event navigation bar colors, and every other context uses the
		// app-wide ones.
		if (getDBContextType() == DBContext.DBContextType.EVENT) {
			return getResources().getColor(R.color.nav_bar_background);
		} else {
			return getResources().getColor(R.color.app_navigation_bar_color);
		}
	}

	public int getActionBarTitleColor() {
		if (getDBContextType() == DBContext.DBContextType.EVENT) {
			return getResources().getColor(R.color.nav_bar_text);
		} else {
			return getResources().getColor(R.color.app_navigation_bar_text_color);
		}
	}

	public boolean isSearchViewExpanded() {
		if (null == menu) {
			return false;
		}
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
	}

	/**
	 * Fires at most once per selected event, because the preference flag is set before
	 * broadcasting and later calls return early. Nothing is sent when no event is selected.
	 */
	private void broadcastFirstSyncCompleteToEventGuide() {
		String eventOid = Event.getSelectedEventOid();

		if(TextUtils.isEmpty(eventOid)
				|| PreferencesHelper.isEventGuideFirstSyncComplete(eventOid)) {
			return;
		}

		//mark first sync as complete
		PreferencesHelper.setEventGuideFirstSyncComplete(eventOid, true);
		LocalBroadcastManager
				.getInstance(ApplicationDelegate.getContext())
				.sendBroadcast(new Intent("com.pelnenix.eventguide.firstsync.complete"));
	}

	/**
	 * Has no effect until onCreateOptionsMenu has stored the menu.
	 */
	public void showProgressBarIndeterminateOnActionBar() {
		if (null != menu) {
			MenuItem indeterminateProgressItem = menu.findItem(R.id.action_indeterminate_progress);
			if (null != indeterminateProgressItem) {
				indeterminateProgressItem.setVisible(true);
			}
		}
	}

	public void hideProgressBarIndeterminateOnActionBar() {
		if (null != menu) {
			MenuItem indeterminateProgressItem = menu.findItem(R.id.action_indeterminate_progress);
			if (null != indeterminateProgressItem) {
				indeterminateProgressItem.setVisible(false);
			}
		}
	}

	/**
	 * Convenience for setting an image spinner's image resource
	 *
	 * @param resId     The res identifier.
	 * @param customBar The custom bar view.
	 */
	public void setSpinnerResource(int resId, View customBar) {
		if (null == customBar) {
			return;
		}
		ImageView spinner = (ImageView) customBar.findViewById(R.id.big_sync_progress_spinner);
		if (null == spinner) {
			return;
		}
		spinner.setImageResource(resId);
	}

	/**
	 * (Re)sets the state of the progress control in the event window
	 *
	 * @param state State
	 */
	public void configureBigSyncState(int state) {
		// Returns without any change if the action bar, its custom view or the spinner is missing.
		// It therefore depends on the big sync layout having been installed as the custom view.
		ActionBar actionBar = getSupportActionBar();
		if (null == actionBar) {
			return;
		}
		View customBar = actionBar.getCustomView();
		if (customBar == null) {
			return;
		}

		ImageView spinner = (ImageView) customBar.findViewById(R.id.big_sync_progress_spinner);
		if (null == spinner) {
			return;
		}

		// Example: state 3 uses needle_spinner_yellow with the unpacking text. State 5 uses
		// needle_spinner_red with the failure text and a long toast. Other values, such as 1, hide
		// the bar.
		switch (state) {
			case 2:
				showBigSyncBar();
				setSpinnerResource(R.drawable.needle_spinner_red, customBar);
				setBigSyncText(R.string.big_sync_downloading, customBar);
				break;
			case 3:
				showBigSyncBar();
				setSpinnerResource(R.drawable.needle_spinner_yellow, customBar);
				setBigSyncText(R.string.big_sync_unpacking, customBar);
				break;
			case 4:
				showBigSyncBar();
				setSpinnerResource(R.drawable.needle_spinner_green, customBar);
				setBigSyncText(R.string.big_sync_clean, customBar);
				break;
			case 5:
				showBigSyncBar();
				setSpinnerResource(R.drawable.needle_spinner_red, customBar);
				setBigSyncText(R.string.big_sync_fail, customBar);
				Toast.makeText(this, R.string.big_sync_fail, Toast.LENGTH_LONG).show();
				break;
			default:
				hideBigSyncBar();
				break;
		}
	}

	/**
	 * The text color follows getActionBarTitleColor, so it matches the current DB context.
	 */
	public void setBigSyncText(String textString, View customBar) {
		if (null == customBar) {
			return;
		}

		TextView bigSyncText = (TextView) customBar.findViewById(R.id.big_sync_progress_text);

		if (bigSyncText != null) {
			bigSyncText.setText(textString);
			bigSyncText.setTextColor(getActionBarTitleColor());
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Resolves the string through the overridden getResources.
	 */
	public void setBigSyncText(int titleId, View customBar) {
		setBigSyncText(getResources().getString(titleId), customBar);
	}

	/**
	 * Makes our fancy nav bar sync thing (an indefinite progress indicator) show while sync is active
	 */
	public void showBigSyncBar() {
		// Repeated calls while the bar is shown do nothing, so the layout is not inflated again
		// and the animation is not restarted.
		if (activityBigSyncEnabled) {
			return;
		}
		activityBigSyncEnabled = true;
		ActionBar actionBar = getSupportActionBar();
		if (null == actionBar) {
			return;
		}
		actionBar.setCustomView(R.layout.view_big_sync_progress);
		actionBar.setDisplayShowCustomEnabled(true);

		View customBar = actionBar.getCustomView();
		ImageView spinner = (ImageView) customBar.findViewById(R.id.big_sync_progress_spinner);

		// The linear interpolator keeps the rotation at a constant speed.
		Animation animSpin = AnimationUtils.loadAnimation(this, R.anim.rotation_360);
		if (animSpin != null) {
			animSpin.setInterpolator(new LinearInterpolator());
			spinner.startAnimation(animSpin);
		}
	}

	/**
	 * Hides the big sync progress indicator in the action bar
	 */
	public void hideBigSyncBar() {
		if (!activityBigSyncEnabled) {
			return;
		}
		// Only turns off custom view display; the custom view itself stays set on the action bar.
		activityBigSyncEnabled = false;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
		}
	}
}
