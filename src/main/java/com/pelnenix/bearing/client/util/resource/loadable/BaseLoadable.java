package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Color;
import android.util.TypedValue;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;

/**
 * Common part of the loadables: whether it stands in as the fallback of another image, its tint, and dropping its
 * downloaded file.
 */
public abstract class BaseLoadable implements ILoadable {
    private boolean isFallback;
    private Integer tintColor;

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }

    /** Whether this image is shown in place of another one that isn't there yet. */
    public boolean isFallback() {
        return isFallback;
    }

    @Override
    public boolean isTintable() {
        return false;
    }

    @Override
    public boolean isTinted() {
        return isTintable();
    }

    /** The color set for the image, else the accent color of the app's theme. */
    @Override
    public int getThemedTintColor() {
        if (tintColor != null) {
            return tintColor;
        }
        TypedValue value = new TypedValue();
        if (ApplicationDelegate.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            return value.data;
        }
        return Color.GRAY;
    }

    @Override
    public void setThemedTintColor(int color) {
        this.tintColor = color;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public void didStartLoad(boolean cached) {
    }

    @Override
    public void didFinishLoad(boolean cached) {
    }

    @Override
    public void didFailLoad(boolean cached) {
    }

    /** Deletes the downloaded file of the image, so that it is downloaded again. */
    public void invalidate() {
        String path = getAssetPath();
        if (path != null && !isBundled()) {
            new File(path).delete();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + ", path=" + getAssetPath() + ", url=" + getAssetUrl() + "}";
    }
}
