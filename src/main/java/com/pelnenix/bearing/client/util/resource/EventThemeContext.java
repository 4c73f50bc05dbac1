package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * EventThemeContext is a class extending ThemeContext, intended to serve as a wrapper for the
 * event theme json object.
 * 
 */
public class EventThemeContext extends ThemeContext
{      
    /**
     * Provides the backing json object to use when looking up theme values,
     * in this case the event theme json object.
     * 
     * Will grab the value from the event theme if it hasn't already, and store it in theme.
     */      
    @Override
    protected JSONObject getProxyResourceCache()
    {
        // The theme JSON is loaded once and reused. If Theme.getThemeAsJson returns null, the
        // lookup is retried on the next call.
        if (theme == null)
        {
            theme = Theme.getThemeAsJson();
        }
        return theme;
    }    
}
