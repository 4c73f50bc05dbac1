/*
 * Handles a URL picked from the navigation drawer and reports whether it was acted on. A myBadge
 * URL opens the badge dialog. Any other URL may first be rewritten for the active event.
 * Activities URLs then go through the access handler fragment. Other URLs are opened only when the
 * activity implements NavigationDrawerCallbacks: home by a direct intent, the rest through the
 * access handler.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

public class DrawerNavigationHelper {

    public interface NavigationDrawerActions {
		void setDrawerClosedAction(Runnable runnable);
	}

	public interface NavigationDrawerCallbacks extends NavigationDrawerActions {
		void closeDrawer();
	}

    /**
     * Opens a nx:// url from the navigation drawer.
     * @return whether the url was handled
     */
	public static boolean open(String url, FragmentActivity activity, final LaunchItem launchItem){
		boolean hasOpened = false;

		FragmentManager fm = activity.getSupportFragmentManager();
		// The handler is looked up by tag and may be null if no fragment with that tag has been
		// added.
		AccessHandler accessHandler = (AccessHandler) fm.findFragmentByTag("access_handler");

		if(url.startsWith("nx://myBadge") && activity instanceof FragmentActivity){
			hasOpened = true;
			new MyBadgeDialogFragment().show(activity.getSupportFragmentManager(), "myBadgeDialog");
		} else {
			// Schedule-related URLs can be rewritten against the active event, so the prefix
			// checks below test the rewritten URL.
			url = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(activity));
			//open activities
			if (url.startsWith("nx://activities")) {
				hasOpened = NavigationHelper.openWithAccessHandler(accessHandler, url, launchItem);
			} else if (activity instanceof NavigationDrawerCallbacks) {
				// Only URLs opened on this branch are recorded as page views coming from the menu.
				AnalyticsEngine.setNextPageViewFromMenu(true);
				//fire up the activity
				if (!url.startsWith("nx://home")) {
					// The handler's result is not used; this branch reports the URL as opened
					// whatever the result.
					NavigationHelper.openWithAccessHandler(accessHandler, url, launchItem);
				} else {
					Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url);
					// CLEAR_TOP brings an existing home activity to the front and finishes the
					// activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
				hasOpened = true;
			}
		}
	 	// False, for example, for a non-activities URL when the activity does not implement
	 	// NavigationDrawerCallbacks.
	 	return hasOpened;
	}
}
