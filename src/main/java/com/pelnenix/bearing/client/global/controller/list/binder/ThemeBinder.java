/*
 * Gives a list row its thumbnail by reading the string under themedKey from a JSONObject and
 * asking a ResourceProxy for the matching ILoadable. The proxy is held through a WeakReference, so
 * once it has been collected getLoadable returns null and the row shows no image. imageKey is
 * stored and can be read, but loading here never uses it.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBinder extends ImageBinder
{
    private final String themedKey;
    private final String imageKey;
    private WeakReference<ResourceProxy> proxyRef;

    public ThemeBinder(int boundResource, String themedKey, String imageKey, DBContext.DBContextType from, ResourceProxy proxy)
    {
        super(boundResource, from);
        this.themedKey = themedKey;
        this.imageKey = imageKey;

        // A null proxy still gets a reference object; get() then returns null and getLoadable
        // returns null.
        this.proxyRef = new WeakReference<>(proxy);
    }

    public String getThemedKey()
    {
        return themedKey;
    }

    public String getImageKey()
    {
        return imageKey;
    }

    protected ResourceProxy getProxy()
    {
        return proxyRef != null ? proxyRef.get() : null;
    }

    @Override
    public boolean hasLoadableKeys()
    {
        // Keys count as loadable whenever themedKey is set, whatever imageKey holds.
        return themedKey != null;
    }

    @Override
    public ILoadable getLoadable(Object data)
    {
        return getLoadable(getProxy(), data);
    }

    private ILoadable getLoadable(ResourceProxy proxy, Object data)
    {
        if (proxy == null)
        {
            return null;
        }
        ILoadable loadable = null;

        // Data that is not a JSONObject yields null.
        if (data instanceof JSONObject)
        {
            JSONObject json = (JSONObject) data;
            try
            {
                // A missing key, or a read that throws JSONException, leaves loadable null.
                if (json.has(getThemedKey()))
                {
                    loadable = proxy.getLoadable(json.getString(getThemedKey()));
                }
            }
            catch (JSONException je)
            {
            }
        }
        return loadable;
    }

}
