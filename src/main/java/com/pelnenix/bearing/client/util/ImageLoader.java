/*
 * Builds Glide requests for ImageViews and targets from a url, a file or an asset uri, and starts
 * them. Each public loader picks a model and a context, then goes through request, which applies
 * the set fields of an Options object. The ILoadable variants choose between a downloaded file, a
 * remote url and an asset uri and return false when none applies. loadImageSync instead blocks
 * until it has a bitmap.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Loads images (remote urls, downloaded files, bundled assets) into views and targets through Glide.
 */
public final class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();

    /** How an image is loaded; set the fields in an initializer block of an anonymous subclass. */
    public static class Options {
        /**
         * Zero means no placeholder; request only sets one for a nonzero resource id.
         */
        public int placeHolderId;
        public boolean fitCenter;
        public boolean centerCrop;
        public boolean crossFade;
        public boolean dontAnimate;
        public boolean skipMemoryCache;
        /**
         * Null keeps Glide's default disk caching.
         */
        public DiskCacheStrategy diskCacheStrategy;
        /**
         * Told by Glide whether the drawable loaded or failed.
         */
        public RequestListener<Drawable> listener;
    }

    private ImageLoader() {
    }

    public static void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, null);
    }

    public static void loadImage(ImageView imageView, String url, Options options) {
        request(imageView.getContext(), url, options).into(imageView);
    }

    public static void loadImage(Target<Drawable> target, String url) {
        loadImage(target, url, null);
    }

    public static void loadImage(Target<Drawable> target, String url, Options options) {
        request(contextOf(target), url, options).into(target);
    }

    /**
     * Takes no Options, so no placeholder, transform, transition or listener is added.
     */
    public static void loadImageAsDrawable(Target<Drawable> target, String url) {
        GlideApp.with(contextOf(target)).asDrawable().load(url).into(target);
    }

    /**
     * Loads the loadable: its downloaded file if it is there, else its remote url.
     *
     * @return false if the loadable has neither
     */
    public static boolean loadImage(Target<Drawable> target, ILoadable loadable, Options options) {
        Object model = null;
        if (loadable != null) {
            // For a loadable that isn't bundled and whose file exists, the file wins over the url.
            // A bundled loadable goes straight to its url, because its asset path names an app
            // asset, not a file.
            if (!loadable.isBundled() && loadable.exists()) {
                model = new File(loadable.getAssetPath());
            } else if (!TextUtils.isEmpty(loadable.getAssetUrl())) {
                model = loadable.getAssetUrl();
            }
        }
        // Nothing is requested when no model was found, so the target keeps what it already shows.
        if (model == null) {
            return false;
        }
        request(contextOf(target), model, options).into(target);
        return true;
    }

    /** Loads the loadable from the app's bundled assets (or from its file if it isn't bundled). */
    public static boolean loadImageFromAssetsFolder(ImageView imageView, ILoadable loadable) {
        // Unlike loadImage with a loadable, the url is never tried here; only the asset path
        // counts.
        Object model = localModel(loadable);
        if (model == null) {
            return false;
        }
        request(imageView.getContext(), model, null).into(imageView);
        return true;
    }

    public static boolean loadImageFromAssetsFolder(Target<Drawable> target, ILoadable loadable) {
        Object model = localModel(loadable);
        if (model == null) {
            return false;
        }
        request(contextOf(target), model, null).into(target);
        return true;
    }

    /** Loads the image at the url and waits for it; not on the main thread. Null if it can't be had. */
    public static Bitmap loadImageSync(String url) {
        // A null or empty url returns null without touching Glide.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // submit().get() blocks the calling thread until Glide finishes. A failed load arrives
            // as ExecutionException and an interrupt as InterruptedException; both are logged and
            // give null.
            return GlideApp.with(ApplicationDelegate.getContext()).asBitmap().load(url).submit().get();
        } catch (InterruptedException | ExecutionException e) {
            CCLogger.warn(TAG, "loadImageSync", "Unable to load image " + url, e);
            return null;
        }
    }

    private static Object localModel(ILoadable loadable) {
        // No asset path means no local model, and the callers then return false.
        if (loadable == null || TextUtils.isEmpty(loadable.getAssetPath())) {
            return null;
        }
        if (loadable.isBundled()) {
            return Uri.parse("file:///android_asset/" + loadable.getAssetPath());
        }
        return new File(loadable.getAssetPath());
    }

    private static Context contextOf(Target<?> target) {
        // A view target that has a view lends that view's context, so Glide ties the request to
        // the screen showing it. Other targets, or a view target without a view, use the
        // application context.
        if (target instanceof ViewTarget && ((ViewTarget<?, ?>) target).getView() != null) {
            return ((ViewTarget<?, ?>) target).getView().getContext();
        }
        return ApplicationDelegate.getContext();
    }

    private static GlideRequest<Drawable> request(Context context, Object model, Options options) {
        GlideRequest<Drawable> request = GlideApp.with(context).load(model);
        if (options == null) {
            return request;
        }
        // Each set field adds one call in turn; fields left unset (0, false, null) keep Glide's
        // defaults.
        if (options.placeHolderId != 0) {
            request = request.placeholder(options.placeHolderId);
        }
        if (options.fitCenter) {
            request = request.fitCenter();
        }
        if (options.centerCrop) {
            request = request.centerCrop();
        }
        if (options.crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        if (options.dontAnimate) {
            request = request.dontAnimate();
        }
        if (options.skipMemoryCache) {
            request = request.skipMemoryCache(true);
        }
        if (options.diskCacheStrategy != null) {
            request = request.diskCacheStrategy(options.diskCacheStrategy);
        }
        if (options.listener != null) {
            request = request.listener(options.listener);
        }
        return request;
    }
}
