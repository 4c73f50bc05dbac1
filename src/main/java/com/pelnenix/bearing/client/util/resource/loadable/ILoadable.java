package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image the app shows: a drawable resource, a file bundled with the app or downloaded to its storage, a remote
 * url, or a combination of these. Loading it is told back through didStartLoad/didFinishLoad/didFailLoad.
 */
public interface ILoadable {
    /** The drawable resource id, 0 if the image is not a resource. */
    int getId();

    /** Where the image is (or will be) on the device: relative to the assets if bundled, else a file path. */
    String getAssetPath();

    /** Where the image can be downloaded from, or null. */
    String getAssetUrl();

    /** Whether the image can be drawn without downloading it. */
    boolean exists();

    boolean isBundled();

    boolean isTintable();

    /** Whether the image is to be drawn tinted with {@link #getThemedTintColor()}. */
    boolean isTinted();

    int getThemedTintColor();

    void setThemedTintColor(int color);

    boolean isIcon();

    void didStartLoad(boolean cached);

    void didFinishLoad(boolean cached);

    void didFailLoad(boolean cached);
}
