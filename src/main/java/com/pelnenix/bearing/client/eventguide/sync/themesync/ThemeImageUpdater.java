package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.JSONHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * This compares theme images in memory to those sent by the server.
 */
public class ThemeImageUpdater {
	/**
	 * Enumerates the result of comparing two themed images.
	 */
	enum ThemeComparisonResult {
		NO_CHANGE, NEW_IMAGE, IMAGE_CHANGED, IMAGE_REMOVED
	}
	
	/**
	 * Held weakly so the updater does not keep the callback alive. Once it is collected,
	 * comparisons still run but no images are enqueued or removed.
	 */
	private WeakReference<ThemeImageUpdaterCallback> _callback;

	protected void setCallback(ThemeImageUpdaterCallback callback){
		_callback = new WeakReference<ThemeImageUpdaterCallback>(callback);
	}
	
	private ThemeImageUpdaterCallback getCallback(){
		return (_callback != null) ? _callback.get() : null;
	}
	
    /**
     * Returns true if the theme images have a notable difference (new, changed
     * or removed images) in newThemeImages when compared to oldThemeImages
     * 
     * @param oldThemeImages
     * @param newThemeImages
     * @return true if any image has changed in new theme, otherwise a new theme
     *         still has the same images as the old theme
     */
    protected boolean compareAndUpdate(JSONObject oldThemeImages, JSONObject newThemeImages) {
        // Get all the keys from both themes
        Set<String> allKeys = new HashSet<String>();
        // The union of both key sets lets new keys and removed keys both be visited.
        addKeys(oldThemeImages, allKeys);
        addKeys(newThemeImages, allKeys);

        // Check each theme and see if they are different
        int diffCount = 0;
        for (String nextKey : allKeys) {
            // Get the image theme from each theme (oldImageTheme may be null,
            // meaning this is a completely new asset)
            JSONObject oldImageTheme = (oldThemeImages != null) ? oldThemeImages.optJSONObject(nextKey) : null;
            JSONObject newImageTheme = (newThemeImages != null) ? newThemeImages.optJSONObject(nextKey) : null;
            ThemeComparisonResult result = compare(oldImageTheme, newImageTheme);
            switch (result) {
                case NEW_IMAGE:
                	// The callback is fetched again for each use because the weak referent may be
                	// cleared between calls.
                	if(getCallback() != null){
                		getCallback().enqueueImage(newImageTheme);
                	}
                    diffCount++;
                    break;
                case IMAGE_CHANGED:
                	if(getCallback() != null){
                		// The old image is removed before the new one is enqueued.
                		getCallback().removeImage(oldImageTheme);
                	}
                	if(getCallback() != null){
                		getCallback().enqueueImage(newImageTheme);
                	}
                    diffCount++;
                    break;
                case IMAGE_REMOVED:
                	if(getCallback() != null){
                		getCallback().removeImage(oldImageTheme);
                	}
                    diffCount++;
                    break;
                case NO_CHANGE:
                default:
                    // If nothing changed, don't update
                    break;
            }
        }

        // Differences are counted even when no callback is left.
        return diffCount > 0;
    }
	
	/**
	 * Adds all the keys of a json object
	 * 
	 * @param json
	 * @param keys
	 */
	private void addKeys(JSONObject json, Set<String> keys){
		if(json == null){
			return;
		}
		
		Iterator<String> jsonKeys = json.keys();
		while (jsonKeys.hasNext()) {
			String nextKey = jsonKeys.next();
			keys.add(nextKey);
		}
	}
    
    /**
     * Compares JSON themed data for a specific image
     * 
     * @param oldTheme
     * @param newTheme
     * 
     * @return the kind of difference between the two themes
     */
    protected ThemeComparisonResult compare(JSONObject oldTheme, JSONObject newTheme) {
        // Both null also covers keys whose values are not objects on either side.
        if (oldTheme == null && newTheme == null) {
            // This is an unknown asset
            return ThemeComparisonResult.NO_CHANGE;
        } else if (oldTheme != null) {
            if (newTheme == null) {
                // Asset was in the old theme, but no longer in the new theme
                return ThemeComparisonResult.IMAGE_REMOVED;
            } else if (JSONHelper.jsonEquals(oldTheme, newTheme)) {
                return ThemeComparisonResult.NO_CHANGE;
            } else {
                return ThemeComparisonResult.IMAGE_CHANGED;
            }
        } else {
            // oldTheme was null and newTheme is not null, means we're getting a new asset
            return ThemeComparisonResult.NEW_IMAGE;
        }
    }
}
