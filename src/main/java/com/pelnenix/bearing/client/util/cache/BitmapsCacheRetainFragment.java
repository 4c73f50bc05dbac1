/*
 * Keeps an LruCache of bitmaps in a view-less fragment that asks to be retained, found by a tag
 * built from the cache key. findOrCreateRetainFragment returns the existing fragment for the key,
 * or adds a new one with a fresh cache. onCreate makes the cache if the fragment arrives without
 * one. The get and put methods do nothing when the key, bitmap or cache is null.
 */
package com.pelnenix.bearing.client.util.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * An in-memory bitmap cache kept in a retained (view-less) fragment, so that it survives the recreation of its
 * activity (e.g. on rotation). One per cache key (the event, or the app theme).
 */
public class BitmapsCacheRetainFragment extends Fragment {
    private static final String TAG_PREFIX = "BitmapsCacheRetainFragment:";

    private LruCache<String, Bitmap> cache;

    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fragmentManager, String cacheKey, Context context) {
        String tag = TAG_PREFIX + cacheKey;
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new BitmapsCacheRetainFragment();
            fragment.cache = newCache(context);
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, where commit would throw.
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    // an eighth of the app's memory class
    private static LruCache<String, Bitmap> newCache(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 16 MB is assumed when no ActivityManager is returned. The limit is in bytes, matching
        // sizeOf: a memory class of 192 MB gives 192 * 1024 * 1024 / 8 = 25165824 bytes.
        int memoryClassMb = activityManager != null ? activityManager.getMemoryClass() : 16;
        return new LruCache<String, Bitmap>(memoryClassMb * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts each entry by its pixel bytes, so the limit works as a byte budget.
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A fragment that the framework rebuilds through its no-argument constructor has no cache
        // yet, so it gets one here.
        if (cache == null) {
            cache = newCache(getContext());
        }
    }

    public Bitmap getBitmap(String key) {
        return key == null || cache == null ? null : cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && cache != null) {
            cache.put(key, bitmap);
        }
    }
}
