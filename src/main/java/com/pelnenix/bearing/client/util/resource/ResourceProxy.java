/*
 * Stands in for a screen's Resources. Color and drawable lookups first look in the theme json of
 * the ThemeContext for an entry under the resource's entry name, and fall back to the app's own
 * resource. Parsed colors and ThemedLoadables are cached on the ThemeContext under a lock on it,
 * so proxies sharing that context share the caches. Themed images are drawn through one lazily
 * built BitmapHandler per proxy, given a local provider and then a remote one; resource images are
 * drawn directly.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.RGBColor;

import org.json.JSONObject;

/**
 * The resources of a screen, themed: colors and images named in the theme of its {@link ThemeContext} (e.g. the
 * event's, {@code ApplicationDelegate.getEventThemeContext(eventOid)}) replace the app's resources of the same
 * name. The theme json is {"theme": {"colors": {name: {"color": "#RRGGBB"}}, "images": {name: {"path", "uri",
 * "tintable"}}}}; themed images are downloaded when first needed.
 */
public class ResourceProxy extends Resources implements IThemedResources {
    private final Context context;
    private final ThemeContext themeContext;
    private BitmapHandler bitmapHandler;

    /**
     * @param context   the screen whose resources these are (themed images are put into its views when downloaded)
     * @param resources the screen's own resources
     */
    @SuppressWarnings("deprecation")
    public ResourceProxy(Context context, Resources resources, ThemeContext themeContext) {
        // Built on the wrapped resources' assets, display metrics and configuration, so lookups
        // not overridden here resolve as the screen's own would. This Resources constructor is
        // deprecated, hence the annotation.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.context = context;
        this.themeContext = themeContext;
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        // Sends the one-argument form through the themed path too, with no theme.
        return getColor(id, null);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        Integer themed = getThemedColor(id);
        // With no theme entry, or no "color" in it, the app's color is used.
        return themed != null ? themed : super.getColor(id, theme);
    }

    private Integer getThemedColor(int id) {
        // The caches live on the ThemeContext, so the lock is on it rather than on this proxy.
        synchronized (themeContext) {
            // indexOfKey tells a cached entry apart from an absent one. Only found colors are
            // cached, so a missing entry is looked up in the json again on every call.
            int cached = themeContext.getColorCache().indexOfKey(id);
            if (cached >= 0) {
                return themeContext.getColorCache().valueAt(cached);
            }
            JSONObject color = themeEntry("colors", entryName(id));
            if (color == null || !color.has("color")) {
                return null;
            }
            // For an entry {"color": "#FF0000"}, the string is parsed by RGBColor and stored under
            // the resource id.
            int value = RGBColor.colorFromString(color.optString("color"));
            themeContext.getColorCache().put(id, value);
            return value;
        }
    }

    @Override
    public ILoadable getLoadable(int id) {
        ThemedLoadable themed;
        synchronized (themeContext) {
            SparseArray<ThemedLoadable> drawables = themeContext.getDrawableCache();
            themed = drawables.get(id);
            // A ThemedLoadable is made once per id, tagged with that id, and reused from the cache
            // after that.
            if (themed == null) {
                JSONObject image = themeEntry("images", entryName(id));
                if (image != null) {
                    themed = new ThemedLoadable(image);
                    themed.setId(id);
                    drawables.put(id, themed);
                }
            }
        }
        // A themed image is wrapped with the resource as its fallback. The wrapper is new on each
        // call and is made outside the lock.
        return themed != null ? new PendingLoadable(themed, new ResLoadable(id)) : new ResLoadable(id);
    }

    /** The theme's image of that name, else the drawable resource of that name, else null. */
    public ILoadable getLoadable(String name) {
        // Unlike the id form, nothing is cached here, and a themed image gets no fallback.
        JSONObject image = themeEntry("images", name);
        if (image != null) {
            return new ThemedLoadable(image);
        }
        int id = getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier answers 0 when no drawable has that name.
        return id != 0 ? new ResLoadable(id) : null;
    }

    @Override
    public Drawable getDrawable(ILoadable loadable, View view) {
        // Resource images are drawn straight from the resources. Anything else goes through the
        // bitmap handler, which may give a placeholder.
        if (loadable instanceof ResLoadable) {
            return getDrawable(loadable.getId());
        }
        return getBitmapHandler().load(loadable, view, null);
    }

    @Override
    public Drawable getDrawable(int id, View view) {
        Drawable drawable = getDrawable(getLoadable(id), view);
        // If the handler gives nothing, the plain resource drawable is used.
        return drawable != null ? drawable : getDrawable(id);
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor) {
        return getBitmapHandler().load(new ArrayLoadable(processor, loadables), view, processor);
    }

    /**
     * Synchronized on this proxy, so concurrent callers build only one handler.
     */
    private synchronized BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler();
            bitmapHandler.addProvider(new LocalLoadableProvider(context, null));
            bitmapHandler.addProvider(new RemoteLoadableProvider(context));
        }
        return bitmapHandler;
    }

    private String entryName(int id) {
        try {
            // Ids with no entry, such as 0, give null rather than an exception, and themeEntry
            // then answers null.
            return getResourceEntryName(id);
        } catch (NotFoundException e) {
            return null;
        }
    }

    private JSONObject themeEntry(String kind, String name) {
        // Any missing level (no name, no cache, no "theme", no kind, no entry) gives null, and
        // callers then use the app's resource.
        JSONObject theme = name == null ? null : themeContext.getProxyResourceCache();
        JSONObject entries = theme != null && theme.optJSONObject("theme") != null
                ? theme.optJSONObject("theme").optJSONObject(kind) : null;
        return entries != null ? entries.optJSONObject(name) : null;
    }
}
