/*
 * Turns loadables that are already on the device into drawables, in the same call. load works by
 * kind: a resource loadable goes straight to Resources, an array loadable is decoded entry by
 * entry, and anything else is decoded as one bitmap. Each decode goes through bitmapFromLoadable,
 * which reads and fills the optional bitmap cache, and the caller's processor turns the decoded
 * bitmaps into the drawable. The handler, callback and finish hooks do nothing because no load is
 * ever deferred.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the images that are on the device: drawable resources, files bundled in the assets and downloaded
 * files. Decoded bitmaps are kept in the screen's shared cache, if there is one.
 */
public class LocalLoadableProvider implements ILoadableProvider {
    private static final String TAG = LocalLoadableProvider.class.getSimpleName();

    private final Context context;
    private final BitmapsCacheRetainFragment bitmapsCache;

    /**
     * Uses the application context and no cache, so every decode reads the image again.
     */
    public LocalLoadableProvider() {
        this(ApplicationDelegate.getContext(), null);
    }

    public LocalLoadableProvider(Context context, BitmapsCacheRetainFragment bitmapsCache) {
        this.context = context;
        this.bitmapsCache = bitmapsCache;
    }

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        // Only whether the image exists counts; the processor is not looked at.
        return loadable != null && loadable.exists();
    }

    @Override
    public boolean canLoadViewLater(View view) {
        // True because load never defers: the view gets its drawable in the same call.
        return true;
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        // The view is not used, so the result is the same as without one.
        return load(loadable, processor);
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        Resources resources = context.getResources();
        // Resource drawables bypass both the processor and the bitmap cache.
        if (loadable instanceof ResLoadable) {
            return resources.getDrawable(loadable.getId());
        }
        Bitmap[] bitmaps;
        if (loadable instanceof ArrayLoadable) {
            ILoadable[] loadables = ((ArrayLoadable) loadable).getLoadables();
            bitmaps = new Bitmap[loadables.length];
            for (int i = 0; i < loadables.length; i++) {
                // Missing or unreadable entries stay null, so the processor gets an array as long
                // as the loadables with gaps; for example, three entries whose second doesn't
                // exist give {bitmap, null, bitmap}.
                bitmaps[i] = loadables[i] != null && loadables[i].exists() ? bitmapFromLoadable(loadables[i], false) : null;
            }
        } else {
            Bitmap bitmap = bitmapFromLoadable(loadable, false);
            // An unreadable single image gives null, and the processor is not called.
            if (bitmap == null) {
                return null;
            }
            bitmaps = new Bitmap[]{bitmap};
        }
        return processor.process(loadable, bitmaps, resources);
    }

    /**
     * Decodes the image of the loadable.
     *
     * @param ignoreCache decode the file even if a bitmap for it is cached (e.g. it has just been downloaded)
     * @return the bitmap, or null if it can't be read
     */
    public Bitmap bitmapFromLoadable(ILoadable loadable, boolean ignoreCache) {
        // Files are keyed by path and resources by id, so a resource with id 42 and no path is
        // cached under "res:42". Two loadables with the same path share one entry.
        String key = loadable.getAssetPath() != null ? loadable.getAssetPath() : "res:" + loadable.getId();
        // With ignoreCache the cache is not read, but the new bitmap still replaces the cached one
        // under the same key below.
        Bitmap bitmap = !ignoreCache && bitmapsCache != null ? bitmapsCache.getBitmap(key) : null;
        if (bitmap != null) {
            return bitmap;
        }
        try {
            // No path means a drawable resource; bundled paths are relative to the assets, and the
            // others are file paths.
            if (loadable.getAssetPath() == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), loadable.getId());
            } else if (loadable.isBundled()) {
                // try-with-resources closes the asset stream even when decoding fails.
                try (InputStream in = context.getAssets().open(loadable.getAssetPath())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(loadable.getAssetPath());
            }
        } catch (IOException | OutOfMemoryError e) {
            // A missing asset (IOException) or a bitmap too large for memory is logged and gives
            // null, and nothing is cached.
            CCLogger.error(TAG, "bitmapFromLoadable", "Unable to decode image of " + loadable, e);
            return null;
        }
        // A null result (BitmapFactory gives null for a file it can't decode) is not cached, so
        // the decode is tried again next time.
        if (bitmapsCache != null && bitmap != null) {
            bitmapsCache.putBitmap(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Nothing to do: this provider needs neither the handler nor the callback, and has nothing to
     * release.
     */
    @Override
    public void setHandler(ILoadableHandler handler) {
    }

    @Override
    public void setCallback(IProviderCallback callback) {
    }

    @Override
    public void onFinish() {
    }
}
