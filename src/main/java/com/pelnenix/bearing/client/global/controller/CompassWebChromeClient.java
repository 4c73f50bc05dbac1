/*
 * Answers a page's file-input request by opening the camera, while the owning activity holds the
 * upload callback until the camera result comes back.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnenix.util.CameraHandler;

/**
 * The bound requires an activity that can both start activities for a result and store the upload
 * callback.
 */
public class CompassWebChromeClient<T extends FragmentActivity & CompassWebChromeClient.CompassWebChooserCallback> extends WebChromeClient{

	private final T activity;

	public CompassWebChromeClient(T activity) {
		this.activity = activity;
	}

	public interface CompassWebChooserCallback {
		void setFilePathCallback(ValueCallback<Uri[]> filePathCallback);
	}

	@Override
	@TargetApi(21)
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// Persist the filepath so it can be referenced when the result is returned
		activity.setFilePathCallback(filePathCallback);
		// Launch the camera
		CameraHandler.openCamera(activity, new CameraHandler.CameraIntentListener() {
			@Override
			public void onIntentResolved(Intent intent) {
				// With no camera intent, the callback gets null at once so the page's chooser is
				// cancelled; otherwise the result returns under request code 100.
				if (intent != null) {
					activity.startActivityForResult(intent, 100);
				} else {
					filePathCallback.onReceiveValue(null);
				}
			}
		});
	    // Returning true claims the callback, so the WebView waits for onReceiveValue instead of
	    // cancelling the chooser.
	    return true;
	}

};
