package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import org.json.JSONObject;

/**
 * Finds the image of a JSON list item of the event: its local path and its url, under the given keys
 * (either key may be null). The image is downloaded unless it is already on the device.
 */
public class RemoteImageBinder extends ImageBinder {

    private final String pathKey;
    private final String urlKey;

    public RemoteImageBinder(int boundResource, String pathKey, String urlKey) {
        super(boundResource, DBContext.DBContextType.EVENT);
        this.pathKey = pathKey;
        this.urlKey = urlKey;
    }

    @Override
    public boolean hasLoadableKeys() {
        return pathKey != null || urlKey != null;
    }

    @Override
    public ILoadable getLoadable(Object data) {
        if (!(data instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) data;
        String path = optString(json, pathKey);
        String url = optString(json, urlKey);
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(url)) {
            return null;
        }
        return new ListLoadable(path, url, getDBContextType());
    }

    private static String optString(JSONObject json, String key) {
        return key != null && !json.isNull(key) ? json.optString(key) : null;
    }
}
