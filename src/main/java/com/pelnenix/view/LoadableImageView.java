/*
 * Shows an image described by an ILoadable, either through load or through an attached handler on
 * the theme refresh path. load picks one of three sources: a drawable resource tinted in place, an
 * asset bundled with the app, or a remote image fetched through ImageLoader into the inner target.
 * That target tints the result, or falls back to a bundled image when the fetch fails. setLoadable
 * and refreshThemeValues instead hand the work to a softly referenced ILoadableHandler, and
 * remember in activeLoadable what was last requested. The loadable field is shared by both paths
 * and is read again when an asynchronous result arrives.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.SoftReference;

public class LoadableImageView extends ImageView implements IThemeable {

    private final static String TAG = "LoadableImageView";

    /**
     * Holds the last value given to load or setLoadable. The remote target reads it when the image
     * arrives, so a later call changes how an earlier request is tinted.
     */
    ILoadable loadable;
    /**
     * Holds what the handler was last asked to show. setLoadable clears it, so the next refresh
     * has no previous loadable to compare against.
     */
    ILoadable activeLoadable;
    /**
     * A soft reference, so getBitmapHandler returns null once the handler has been collected, and
     * refresh then does nothing.
     */
    SoftReference<ILoadableHandler> handler;

    public LoadableImageView( Context context ) {
        this( context, null );
    }

    public LoadableImageView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public LoadableImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    /**
     * Stores the loadable before the null check, so a null call also clears the field. Returns
     * false for null or a missing resource; otherwise returns whatever the chosen ImageLoader call
     * returns.
     */
    public boolean load(final ILoadable loadable) {
        this.loadable = loadable;

        if (loadable == null)
            return false;

        if (loadable instanceof ResLoadable) {
            try {
                // mutate gives this view its own drawable state, so the color filter does not
                // reach other users of the same resource.
                Drawable drawable = getResources().getDrawable(loadable.getId()).mutate();
                tintDrawable(drawable);
                setImageDrawable(drawable);
                return true;
            } catch (Resources.NotFoundException e) {
                CCLogger.warn(TAG, "load", "Unable to load resource for loadable = " + loadable);
                return false;
            }
        } else if (loadable.isBundled()) {
            // Attempt to load the local images
            return ImageLoader.loadImageFromAssetsFolder(this, loadable);
        } else {
            // Attempt to load the remote image url
            return ImageLoader.loadImage(new LoadableImageTarget(), loadable, new ImageLoader.Options() {{fitCenter = true;}});
        }
    }

    private void tintDrawable(Drawable drawable) {
        if (loadable.isTinted()) {
            drawable.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setLoadable( ILoadable loadable ) {
        this.loadable = loadable;
        activeLoadable = null;
        refreshThemeValues( true );
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    public void setBitmapHandler( ILoadableHandler handler ) {
        this.handler = new SoftReference<ILoadableHandler>( handler );
    }

    public ILoadableHandler getBitmapHandler() {
        return handler != null ? handler.get() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "{" );
        String loadableStr = getLoadable() != null ? getLoadable().toString() : "null";
        sb.append( "loadable=" + loadableStr );
        sb.append( "}" );
        return super.toString() + sb.toString();
    }

   /*---- IThemeable *--*/

    public void refreshThemeValues( boolean clearImage ) {
        if ( getBitmapHandler() == null ) { return; }

        if ( getBitmapHandler() instanceof ListBitmapHandler ) {
            ListBitmapHandler handler = (ListBitmapHandler)getBitmapHandler();

            // if the BitmapHandler is paused, use the handler's default loadable
            ILoadable drawable = handler.isPaused() ? handler.getDefault() : loadable;
            // With clearImage, null stands in for the current drawable, so the comparison ignores
            // what is shown now.
            if ( BitmapHandler.shouldReloadImage( clearImage ? null : getDrawable(), activeLoadable ) ) {
                setImageDrawable( getBitmapHandler().load(drawable, this, null) );
            }
            // While the handler is paused this records its default, so after resume the real
            // loadable differs from activeLoadable.
            activeLoadable = drawable;
        }
        else {
            activeLoadable = loadable;
            setImageDrawable( getBitmapHandler().load(loadable, this, null) );
        }
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues( false );
    }

    @Override
    public void setThemedImage( Drawable image ) {
        setImageDrawable( image );
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    private class LoadableImageTarget extends SimpleTarget<Drawable> {
        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            resource = DrawableTintingUtil.tintDrawable(loadable, resource);
            setImageDrawable(resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // Falls back only when no error drawable was supplied and the loadable offers a
            // bundled fallback.
            if (errorDrawable == null && loadable instanceof PendingLoadable) {
                ILoadable fallback = ((PendingLoadable) loadable).getFallback();
                if (fallback != null) {
                    ImageLoader.loadImageFromAssetsFolder(LoadableImageView.this, fallback);
                    return;
                }
            }
            super.onLoadFailed(errorDrawable);
        }
    }

}
