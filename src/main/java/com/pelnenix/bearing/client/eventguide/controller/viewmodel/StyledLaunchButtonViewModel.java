/*
 * Adapts one LaunchItem for a data-bound StyledLaunchButton. Text, tag, image source and fallback
 * loadable are read from the item on every call, and each returns an empty string or null when the
 * item is null. The click listener is stored separately from the item and can be set after
 * construction. The static loadImage helper gives the button the fallback before the image source
 * and does nothing without an image source.
 */
package com.pelnenix.bearing.client.eventguide.controller.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.view.View;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.view.StyledLaunchButton;
import com.pelnenix.view.util.ImageSource;

/**
 * The style launch button view model
 *
 */
public class StyledLaunchButtonViewModel extends BaseObservable {

    //***************************************
    // Private Members
    //***************************************

    LaunchItem item;

    View.OnClickListener listener;

    //***************************************
    // Public methods
    //***************************************

    public StyledLaunchButtonViewModel(LaunchItem item) {
        this.item = item;
    }

    public String getText() {
        // A null item yields an empty label rather than null.
        return (item != null) ? item.getDisplayName() : "";
    }

    public Object getTag() {
        return item;
    }

    public ImageSource getImageSource() {
        if (item == null) {
            return null;
        }

        // The image source is rebuilt on each call from the item's asset URL and icon name.
        ImageSource.Builder builder = new ImageSource.Builder().assetUrl(item.getAssetUrl());
        builder.iconName(item.getIconName());

        return builder.build();
    }

    public ILoadable getFallbackLoadable(Context context) {
        ILoadable fallbackLoadable = null;

        // A fallback exists only when the item's loadable, resolved against the context's
        // resources, is a PendingLoadable; any other loadable, or none, gives null.
        if (item != null) {
            ILoadable loadable = item.getLoadable(context.getResources());
            if (loadable != null && loadable instanceof PendingLoadable) {
                fallbackLoadable = ((PendingLoadable) loadable).getFallback();
            }
        }

        return fallbackLoadable;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getOnClickListener() {
        return listener;
    }

    /**
     * Loads the image source into the button, using the given fallback loadable.
     * Does nothing when there is no image source.
     */
    public static void loadImage(StyledLaunchButton button, ImageSource imageSource, ILoadable fallbackLoadable) {
        if (imageSource == null) {
            return;
        }

        // The fallback is handed over first, so it is already in place when the image source is
        // set.
        button.setFallbackLoadable(fallbackLoadable);
        button.setImageSource(imageSource);
    }

}
