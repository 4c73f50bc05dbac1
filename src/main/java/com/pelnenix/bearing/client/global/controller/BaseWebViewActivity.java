/*
 * Hosts a WebView screen whose subclasses supply the page in onStartup and decide in
 * shouldInterceptUrl which links the WebView may follow. onCreate reads its arguments from the
 * saved state or the launch intent and sets the title. It then configures the WebView with the
 * nested client and CompassWebChromeClient, themes the progress bar and hands off to onStartup.
 * The nested client reports page events back to the activity: it shows and hides the progress bar,
 * calls actionOnSuccess after each finished page, and routes both link overloads through
 * shouldInterceptUrl. File uploads go through the chrome client, which stores its callback here so
 * onActivityResult can complete it.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.view.util.ProgressUtil;

public abstract class BaseWebViewActivity extends BaseToolbarActivity implements
		CompassWebChromeClient.CompassWebChooserCallback, ManagedPermissionActivity {

	private PermissionManager permissionManager;
	protected static final String TAG = BaseWebViewActivity.class.getSimpleName();
	private WebView webView;
	private ValueCallback<Uri[]> filePathCallback;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showUpButton();
		Bundle data;
		// Prefer the saved state, which onSaveInstanceState filled with the launch extras, so a
		// recreated activity rebuilds from the same title and URL data; the copy keeps later
		// changes out of the system's bundle.
		if (savedInstanceState != null) {
			data = new Bundle(savedInstanceState);
		} else {
			data = getIntent().getExtras();
		}

		setTitle(data);
		// onCreateView must run before onStartup because subclasses load their page through
		// getWebView, which is assigned there; onStartup comes last so the progress bar is themed
		// by then too.
		onCreateView();
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		themeProgressBar(progressBar);
		onStartup(data);
	}

	protected void themeProgressBar(ProgressBar progressBar) {
		ProgressUtil
				.themeIndeterminateProgressBarWithEventTheme(progressBar);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copy the launch extras into the saved state so onCreate finds them again after the
		// activity is recreated.
		if (outState != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				outState.putAll(extras);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreateView() {
		
		// When offline, show the offline alert and skip WebView setup; confirming the dialog backs
		// out of the screen through onBackPressed.
		if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
			OfflineDialogBuilder.defaultOfflineAlert(getSupportFragmentManager()).setDelegate(new AlertDialogFragment.DialogOnClickListener() {
				@Override
				public void doPositiveClick(AlertDialogFragment dialog) {
					onBackPressed();
				}
			});
			return;
		}

		webView = (WebView) findViewById(R.id.embedded_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Pages are loaded from the network rather than the cache, in line with the cache clearing
		// in onPageFinished.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.getSettings().setAllowContentAccess(true);
		webView.setWebViewClient(new CompassWebViewClient(this));
		webView.setWebChromeClient(new CompassWebChromeClient<>(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The stored callback is cleared only when the call returns true; otherwise it is kept for
		// a later result.
		if (CameraHandler.handleFileChooserActivityResult(this, requestCode, resultCode, data, filePathCallback)) {
			filePathCallback = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public PermissionManager getPermissionManager() {
		// Created lazily on first use and then reused, so permission results reach the same
		// instance every caller of this getter received.
		if (permissionManager == null) {
			permissionManager = new PermissionManager(this);
		}
		return permissionManager;
	}

	protected void setTitle(Bundle data) {
		if (data != null) {
			setTitle(data.getString("title"));
		}
	}

	@Override
	public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback = filePathCallback;
	}

	protected void startProgress() {
		// findViewById returns null when the layout has no progress bar, in which case both
		// progress methods do nothing.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void finishProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Returning true tells the WebView not to load the link itself, so by default every link is
	 * blocked and subclasses must override this to let navigation through.
	 */
	public boolean shouldInterceptUrl(String url) {
		return true;
	}

	//*******************************************************************************************
	// Abstract Methods
	//*******************************************************************************************

	protected abstract void onStartup(Bundle data);
	protected void actionOnSuccess() {

	}

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_external_web_view;
	}


	/**
	 * Forwards WebView events to the activity passed to the constructor, which it holds for its
	 * whole life.
	 */
	final static class CompassWebViewClient extends WebViewClient {

		private final BaseWebViewActivity activity;

		public CompassWebViewClient(BaseWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return activity.shouldInterceptUrl(url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			return activity.shouldInterceptUrl(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// No progress bar is shown once the activity is finishing.
			if (!activity.isFinishing()) {
				activity.startProgress();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The cache is cleared before the finishing check, so it happens even while the
			// activity closes; actionOnSuccess runs only if it is still open.
			view.clearCache(true);
			if (activity.isFinishing()) {
				return;
			}
			activity.actionOnSuccess();
		}

		@TargetApi(22)
		@Override
		public void onPageCommitVisible(WebView view, String url) {
			super.onPageCommitVisible(view, url);
			// Progress hides as soon as the new page first becomes visible, which can be before
			// onPageFinished.
			activity.finishProgress();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@TargetApi(19)
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@TargetApi(23)
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@TargetApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}
	}

}
