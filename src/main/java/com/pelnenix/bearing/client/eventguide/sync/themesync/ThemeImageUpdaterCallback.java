package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * This is the callback that is notified whenever the ThemeImageUpdater
 * finds new, changed or removed theme images.
 *
 */
public interface ThemeImageUpdaterCallback {
	/**
	 * Tells the callback to enqueue the image
	 */
	public void enqueueImage(JSONObject imageJson);
	
	/**
	 * Tells the callback to remove image if it exists in the cache
	 */
	public void removeImage(JSONObject imageJson);
}
