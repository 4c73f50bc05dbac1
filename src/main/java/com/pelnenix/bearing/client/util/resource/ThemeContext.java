/*
 * Holds per-theme caches: a color table created on first request, a drawable table keyed by int,
 * and the theme JSON. clear() empties both tables and drops the theme so the same instance can be
 * reused.
 */
package com.pelnenix.bearing.client.util.resource;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import org.json.JSONObject;

public class ThemeContext {
    
    protected SparseIntArray colorsArray;
    protected SparseArray<ThemedLoadable> drawables = new SparseArray<ThemedLoadable>();
    protected JSONObject theme;
    
    /**
     * Created lazily, which is why clear() null-checks it while the drawable table always exists.
     */
    protected SparseIntArray getColorCache() {
        if (colorsArray == null) {
            colorsArray = new SparseIntArray();
        }
        return colorsArray;
    }
    
    protected SparseArray<ThemedLoadable> getDrawableCache() {
        return drawables;
    }
    
    public void clear() {
        if (colorsArray != null) {
            colorsArray.clear();
        }
        drawables.clear();
        theme = null;
    }
    
    protected JSONObject getProxyResourceCache() {
        return null;
    }
}
