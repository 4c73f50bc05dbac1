/*
 * Shows the user's account or attendee-profile pages inside the base WebView screen. onStartup
 * picks the page: with the attendee profile feature on and an event selected it loads the attendee
 * edit page and has UserExtensions add the access token to cookies for baseUrl. Otherwise it
 * builds a page from the url, anchor and link_to extras. shouldInterceptUrl watches navigation and
 * closes the screen once the page reaches the done callback URL. While the screen is started, a
 * local receiver built with baseUrl listens for token refreshes, and all cookies are wiped when
 * the activity is destroyed.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserExtensions;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.receiver.AccessTokenRefreshReceiver;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;
import com.pelnenix.view.util.WindowUtilKt;

public class MyAccountController extends BaseWebViewActivity {

	/**
	 * Callback URL the web pages redirect to when finished; sent as redirect-url in onStartup and
	 * matched by prefix in shouldInterceptUrl.
	 */
	final String webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).build().toString();

	/**
	 * Root of the attendee profile URLs, set only in the attendee branch of onStartup and used for
	 * the token cookies and the refresh receiver.
	 */
	private String baseUrl;
	private AccessTokenRefreshReceiver broadcastReceiver;

	@Override
	protected void onCreateView() {
		super.onCreateView();
		WindowUtilKt.preventScreenShots(getWindow());
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerPlayerAction(PlayerAction.TriggerName.VIEW_YOUR_PROFILE);
		// Registered here and removed in onStop, so the receiver lives only while the screen is
		// started; onStart follows onCreate, so baseUrl is already set if onStartup took the
		// attendee branch.
		registerBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every cookie without waiting for a completion callback, including
		// any added for baseUrl at startup.
		CookieManager.getInstance().removeAllCookies(null);
	}

	@Override
	protected void onStartup(Bundle data) {
		String eventOid = Event.getSelectedEventOid();

		if (ApplicationSettings.isFeatureEnabled("attendee_profile") && !TextUtils.isEmpty(eventOid)) {

			CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
			baseUrl = urlBuilder.build().toString();
			// baseUrl was captured before these appends, so it stays at the profile root while url
			// becomes root/attendees/<ident>/edit?redirect-url=<done URL>.
			urlBuilder.appendPath("attendees")
					.appendPath(User.getInstance().getIdent())
					.appendPath("edit")
					.appendQueryParameter("redirect-url", webViewDoneUrl);
			String url = urlBuilder.build().toString();

			UserExtensions.addAccessTokenToCookies(eventOid, baseUrl);
			getWebView().loadUrl(url);

		} else {
			String urlCommand = getUrlCommand(data);

			// Without a url extra nothing is loaded.
			if (!TextUtils.isEmpty(urlCommand)) {
				String anchor = getAnchor(data);
				String linkTo = getLinkTo(data);
				getWebView().loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
			}
		}
	}

	@Override
	protected void themeProgressBar(ProgressBar progressBar) {
		// Called from the base onCreate; with no selected event the app theme is used instead of
		// the event theme.
		if (getDBContextType() == DBContext.DBContextType.APP) {
			ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
		} else {
			super.themeProgressBar(progressBar);
		}
	}

	@Override
	public boolean shouldInterceptUrl(String url) {

		// Reaching the done URL, with any query after it, means the flow finished: show the
		// warning toast, close the screen and keep the WebView from loading it.
		if (webViewDoneUrl != null && url.startsWith(webViewDoneUrl)) {
			Toast.makeText(ApplicationDelegate.getContext(), R.string.profile_changed_warning, Toast.LENGTH_SHORT).show();
			finish();
			return true;
		} else if(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).build().toString().compareTo(url) == 0) {
			// the page navigated to the base url: open the event directory
			startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
			// compareTo returning zero means an exact match with the base URL; the directory is
			// started over this screen, which stays open.
			return true;
		} else {
			// Any other URL loads normally, unlike the base default that blocks every link.
			return false;
		}

	}

	protected CompassUriBuilder getWebPageBaseUriBuilder(String urlCommand) {

		// Only the "profile" command has a page here; any other command yields null.
		if (urlCommand.equals("profile")){
			return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_REG_CODE_USER_PROFILE_URL);
		}

		return null;
	}

	protected String getUrlCommand(Bundle data) {
		return data != null ? data.getString("url") : null;
	}

	protected Uri getWebPageUrl(String urlCommand, String anchor, String linkTo) {

		CompassUriBuilder builder = getWebPageBaseUriBuilder(urlCommand);

		if(urlCommand.equals("profile")){
			String currentEventOid = Event.getSelectedEventOid();
			if(!TextUtils.isEmpty(currentEventOid)){
				builder.appendQueryParameter("requested_event", currentEventOid);
			}

			builder.appendQueryParameter("product", "Android");
		}

		// app_view and redirect_uri are added for every command, after the profile-only
		// parameters.
		builder.appendQueryParameter("app_view", Boolean.toString(true)) // WebView
				.appendQueryParameter("redirect_uri", new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).toString())
		;

		// Anchor wins over link_to. Example: profile with event E1 and anchor "x" gives
		// ...?requested_event=E1&product=Android&app_view=true&redirect_uri=...#x; with only
		// link_to "Tickets" the tail is &link_to=tickets, appended raw after the existing query
		// and lowercased with fixed English rules.
		if (!TextUtils.isEmpty(anchor)) {
			return Uri.parse(builder.build() + "#" + anchor);
		} else if (!TextUtils.isEmpty(linkTo)) {
			return Uri.parse(builder.build() + "&link_to=" + linkTo.toLowerCase(java.util.Locale.ENGLISH));
		}
		return builder.build();
	}

	private String getAnchor(Bundle data) {
		return data != null ? data.getString("anchor") : null;
	}

	private String getLinkTo(Bundle data) {
		return data != null ? data.getString("link_to") : null;
	}

	@Override
	protected void setTitle(Bundle data) {
		// An explicit title, or no data at all, goes to the base method; otherwise the profile
		// command gets the edit-profile title and any other command leaves the title unchanged.
		if (data == null || data.containsKey("title")) {
			super.setTitle(data);
		} else if ("profile".equals(getUrlCommand(data))) {
			setTitle(getString(R.string.edit_profile_title));
		}
	}

	@Override
	protected DBContext.DBContextType getDBContextType() {
		// The selected event decides the context, which also picks the progress bar theme.
		if (Event.getSelectedEvent() != null) {
			return DBContext.DBContextType.EVENT;
		}
		return DBContext.DBContextType.APP;
	}

	@Override
	protected void actionOnSuccess() {
		// Runs after each page the base client sees finish while the activity is open.
		PreferencesHelper.setIsFirstLoad(false);
	}

	@Override
	public void onBackPressed() {
		// The dismissal is logged after the base handling, and also when the offline dialog's
		// confirm button calls this method.
		super.onBackPressed();
		TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
		trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_PROFILE_PAGE);
		trackedParameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
		trackedParameterMap.put(TrackedParameterType.TYPE, TrackedParameterValue.ALL_PROFILE_TYPE);

		AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION,trackedParameterMap);
	}

	private void registerBroadcastReceiver() {
		// Both features are required; the null check avoids registering a second receiver, and
		// onStop clears it so each start builds one with the current baseUrl.
		if (ApplicationSettings.isFeatureEnabled("secure_login_flow") && ApplicationSettings.isFeatureEnabled("attendee_profile")) {
			if (broadcastReceiver == null) {
				broadcastReceiver = new AccessTokenRefreshReceiver(baseUrl);

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.pelnenix.accessTokenRefreshed");
				LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
			}
		}
	}

	private void unregisterBroadcastReceiver() {
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
}
