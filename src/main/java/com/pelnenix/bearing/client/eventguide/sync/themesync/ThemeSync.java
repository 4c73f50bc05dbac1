package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for downloading the new theme from the server
 * and queuing up the images for download.
 *
 */
public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {
	private static final String TAG = "ThemeSync";
	
    ///////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////
	private AtomicBoolean interrupt;
	private ThemeImageUpdater comparator;

	///////////////////////////////////////////////////////////////////////
	// Ctor/dtor
	///////////////////////////////////////////////////////////////////////
	public ThemeSync(AtomicBoolean interrupt){
		this.interrupt = interrupt;
		this.comparator = new ThemeImageUpdater();
		// The updater holds this callback weakly. It stays alive because this instance holds the
		// updater.
		this.comparator.setCallback(this);
	}
	
    ///////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////
	/**
	 * Has the effect of calling "getThemeFromServer(replyTo)"
	 * 
	 * @param replyTo
	 */
	public void sync(Messenger replyTo) throws InterruptedException {
		getThemeFromServer(replyTo);
	}
	
	public void sync() throws InterruptedException {
		sync(null);
	}
	
	public void interrupt(){
		interrupt.set(true);
	}

	/**
	 * Handles enqueuing ThemedLoadables with the ImageRequestManager singleton.
	 */
	@Override
	public void enqueueImage(JSONObject imageJson) {
		ThemedLoadable tl = new ThemedLoadable(imageJson);
		// A download is requested only when the loadable reports it does not exist.
		if(!tl.exists()){
			ImageRequestManager.getInstance().requestImage(tl);
		}
	}

	/**
	 * Handles removing custom assets from the cache, if they exist there
	 * and if they are custom assets.
	 */
	@Override
	public void removeImage(JSONObject imageJson) {
		// A missing or non-boolean "custom" value counts as not custom. Only custom images are
		// invalidated.
		boolean removeOnChange = false;
		try {
			removeOnChange = imageJson.getBoolean("custom");
		} catch (JSONException e) {
			CCLogger.warn(TAG, "removeImage: " +
				"failed to detect if icon is custom.  assuming not.  json=" + imageJson);
		}
		
		if(removeOnChange){
			ThemedLoadable tl = new ThemedLoadable(imageJson);
			tl.invalidate();
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// Helper methods
	///////////////////////////////////////////////////////////////////////
	public void checkInterrupt() throws InterruptedException {
		if(interrupt.get()){
			throw new InterruptedException();
		}
	}
	
	/**
	 * Makes a request to the server for theme info.
	 * After the server reponds, updateThemes(JSONObject) is called.
	 */
	private void getThemeFromServer(final Messenger replyTo) throws InterruptedException {
		CompassUriBuilder themeUrlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);
		// An empty theme URL returns without a done message, so replyTo receives nothing for this
		// task.
		if(TextUtils.isEmpty(themeUrlBuilder.toString())){
			return;
		}

		// Checked before the request is queued. An interrupt here reaches the caller as
		// InterruptedException.
		checkInterrupt();

		// No request body.
		NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, themeUrlBuilder.toString(), null,

			   // Success listener
			   new Response.Listener<JSONObject>() {
				   @Override
				   public void onResponse(final JSONObject themeResponse) {
					   try{
						   // Checked again when the response arrives, because the flag may be set
						   // while the request is in flight.
						   checkInterrupt();
						   new AsyncTask<Void, Void, Void>() {
							   @Override
							   protected Void doInBackground(Void... voids) {
								   updateThemes(themeResponse);
								   return null;
							   }
						   }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					   }catch(InterruptedException e){
						   // Interrupted; skip the theme update
					   }
					   // Sent right after updateThemes is handed to the thread pool, so the
					   // receiver may hear "done" before the theme is saved.
					   SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);

				   }
			   },

			   // Error listener
			   new Response.ErrorListener() {
				   @Override public void onErrorResponse(VolleyError error) {
					   // Volley leaves networkResponse null when no HTTP response was received, so
					   // the status code is logged only when one exists.
					   if (error.networkResponse == null) {
						   CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage());
					   } else {
						   CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage() + " statusCode="
								   + error.networkResponse.statusCode);
					   }
					   // Sent on errors too, so the receiver hears back for this task.
					   SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
				   }
			   }
		);

		// Asks for plain "application/json", with the charset parameter stripped.
		request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());

		NetworkQueue.getInstance().addToRequestQueue(request);
	}

	/**
	 * Called after the theme response arrives.
	 * Takes JSON from the server and makes a comparison
	 * to the JSON already on the phone. If different, saves the 
	 * new JSON. If images have been changed, the old images are
	 * removed from the cache. 
	 * @param themeResponse
	 */
	final void updateThemes(JSONObject themeResponse) {		
		JSONObject oldTheme = Theme.getThemeAsJson();
        JSONObject oldThemeImages = getAllThemedImages(oldTheme);
        JSONObject newThemeImages = getAllThemedImages(themeResponse);
        JSONObject oldThemeColors = getAllThemedColors(oldTheme);
        JSONObject newThemeColors = getAllThemedColors(themeResponse);

        // Image comparison runs outside the condition below because it has side effects: it
        // enqueues and removes images whether or not the colors changed.
        boolean changedImage = comparator.compareAndUpdate(oldThemeImages, newThemeImages);
        boolean changedColorOrTextColor = didThemeColorsChange(oldThemeColors, newThemeColors);
        
        // If there is any difference in the theme, notify the app that something changed
        if (changedImage || changedColorOrTextColor) {
            // Saved and then the cache refreshed, so listeners of the broadcast read the new
            // theme.
            saveTheme(themeResponse);
            
            Theme.refreshCachedThemeJson();
            
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
	}
	
    /**
     * Updates the theme JSON of the event theme.
     * 
     * @param themeJson
     */
    private void saveTheme(JSONObject themeJson) {
        Theme theme = Theme.getEventTheme();
        theme.setColThemeJson((themeJson instanceof JSONObject) ?
        	JSONObjectInstrumentation.toString(themeJson) 
        	: themeJson.toString());
        
        
        try {
			// A failed save is only logged. The cache refresh and the broadcast still follow.
			theme.save();
		} catch (Exception e) {
			CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
		}
    }
	
    /**
     * Cracks out the theme images from a JSON object
     * 
     * @param themeJson
     *            the JSON object that contains the theme
     * @return the theme images
     */
    public static JSONObject getAllThemedImages(JSONObject themeJson) {
        // Returns null when "theme" or "images" is missing. Null on one side makes every image on
        // the other side count as new or removed.
        if (themeJson == null) {
            // No JSON info, so can't parse
            return null;
        }

        JSONObject resultJson = null;
        try {
            resultJson = themeJson.getJSONObject("theme").getJSONObject("images");
        } catch (JSONException e) {
            CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
        }

        return resultJson;
    }

    public static JSONObject getAllThemedColors(JSONObject themeJson) {
        if (themeJson == null) {
            // No JSON info, so can't parse
            return null;
        }

        JSONObject resultJson = null;
        try {
            resultJson = themeJson.getJSONObject("theme").getJSONObject("colors");
        } catch (JSONException e) {
            CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
        }

        return resultJson;
    }
    
    protected boolean didJSONChange(JSONObject oldJson, JSONObject newJson){
    	// Null here means the key is missing or its value is not an object.
    	if((oldJson == null) && (newJson == null)){
    		// This is an unknown asset
    		return false;
    	}else if((oldJson == null) || (newJson == null)){
    		// Asset was in the old theme, but no longer in the new theme
    		// or it exists in the new theme but not the old one
    		return true;
    	}else{
    		return !JSONHelper.jsonEquals(oldJson, newJson);
    	}
    }
    
    /**
     * Determines if the old colors and text colors are different from the new ones
     * 
     * @param oldThemeColors
     * @param newThemeColors
     * @return true if any color differs or either side is missing
     */
    protected boolean didThemeColorsChange(JSONObject oldThemeColors, JSONObject newThemeColors) {
        // A missing colors block on either side counts as a change. For example, a stored theme
        // without "colors" leads to a save and a broadcast on every sync.
        if (oldThemeColors == null || newThemeColors == null) {
            // Unknown scenario
            return true;
        } else {
            // Make sure all the keys from both old and new theme are processed
            Set<String> allKeys = new HashSet<String>();
            Iterator<String> oldColorKeys = oldThemeColors.keys();
            Iterator<String> newColorKeys = newThemeColors.keys();

            while (oldColorKeys.hasNext()) {
                allKeys.add(oldColorKeys.next());
            }

            while (newColorKeys.hasNext()) {
                allKeys.add(newColorKeys.next());
            }

            // Compare the old colors to the new colors
            for (String next : allKeys) {
                JSONObject oldColor = oldThemeColors.optJSONObject(next);
                JSONObject newColor = newThemeColors.optJSONObject(next);

                // Stops at the first differing color.
                if (didJSONChange(oldColor, newColor)) {
                    return true;
                }
            }

            // No differences found, colors haven't changed
            return false;
        }
    }
}
