package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * This class is used to send data to the listitem cells. This is used
 * explicitly to hold data for the DBcontexts.
 *
 */
public class ListLoadable extends ThemedLoadable {
    /**
     * Defaults to true, so list items report themselves as icons unless setIcon(false) is called;
     * ThemedLoadable.isIcon always returns false.
     */
    boolean isIcon = true;
    boolean useCacheDir = false;

    /**
     * Uses the EVENT context, so the local path falls under the thumbnail directory of the
     * selected event.
     */
    public ListLoadable(String asset) {
        this(asset, DBContext.DBContextType.EVENT);
    }

    /**
     * The one asset string builds the local path and also serves as the remote URL. Clearing
     * bundled makes getAssetPath resolve through FilesystemUtil.getFullLocalPathFor.
     */
    public ListLoadable(String asset, DBContext.DBContextType dbContextType) {
        super(initAssetPath(asset, dbContextType));
        super.setAssetUrl(asset);
        super.setBundled(false);
    }

    public ListLoadable(String assetPath, String remotePath, DBContext.DBContextType dbContextType) {
        this(assetPath, remotePath, dbContextType, false);
    }

    public ListLoadable(String assetPath, String remotePath, DBContext.DBContextType dbContextType, boolean useCacheDir) {
        super(assetPath);

        this.useCacheDir = useCacheDir;

        // An explicit assetPath wins. Only a null or empty one is derived from remotePath. In
        // cache mode the cache is trimmed each time such a loadable is built.
        if (TextUtils.isEmpty(assetPath)) {
            if (!useCacheDir) {
                super.setAssetPath(initAssetPath(remotePath, dbContextType));
            } else {
                super.setAssetPath(initCachePath(remotePath));
                ensureMaxCacheSize();
            }
        }

        super.setAssetUrl(remotePath);
        super.setBundled(false);
    }

    private void ensureMaxCacheSize() {
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();

        if (cacheDir != null) {
            long size = FilesystemUtil.getFolderSize(cacheDir);

            // trim the cache once it grows past the limit
            if (size > 100000) {
                FilesystemUtil.deleteOldest(cacheDir);
            }
        }
    }

    public void setIcon(boolean isIcon) {
        this.isIcon = isIcon;
    }

    @Override
    public boolean isIcon() {
        return isIcon;
    }

    @Override
    public String getAssetPath() {
        if (!useCacheDir) {
            return super.getAssetPath();
        } else {
            // Cache mode skips the bundled and local resolution of the parent and joins relPath to
            // the app cache directory. For example, "a.png" becomes "<cacheDir>/a.png".
            return ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + relPath;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ListLoadable) {
            ListLoadable compareTo = (ListLoadable) obj;

            // Only path and URL are compared. Tintability and tint colour, which
            // ThemedLoadable.equals checks, are ignored here.
            return (TextUtils.equals(compareTo.getAssetPath(), getAssetPath()) && TextUtils.equals(compareTo.getAssetUrl(), getAssetUrl()));
        } else {
            return super.equals(obj);
        }
    }

    // picks the app or the event thumbnail path depending on the context type
    static String initAssetPath(String assetPath, DBContext.DBContextType dbContextType) {
        if (DBContext.DBContextType.APP == dbContextType) {
            return initAppPath(assetPath);
        } else {
            return initEventPath(assetPath);
        }
    }

    static String initCachePath(String assetPath) {
        return FilesystemUtil.sanitizeWebPath(assetPath);
    }

    // thumbnail path inside the directory of the selected event
    static String initEventPath(String assetPath) {

        // Null or empty input gives null, not a bare event directory.
        if (StringUtility.isNullOrEmpty(assetPath)) {
            return null;
        }

        final String eventDirFormat = "events/%s/thumbnails/";
        // Gives "events/<selected event oid>/thumbnails/" followed by the sanitized asset path.
        return String.format(eventDirFormat, Event.getSelectedEventOid()) + FilesystemUtil.sanitizeWebPath(assetPath);
    }

    /**
     * This method is used to help generate valid app path names for your Loadables.<br>
     * For example: passing in "icon.png" will return "thumbnails/icon.png";
     *
     * @param assetPath any string
     *
     * @return returns a file path for the string using the 'thumbnails/' path.
     */
    public static String initAppPath(String assetPath) {
        // Null or empty input gives null, not the bare "thumbnails/" directory.
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }
        final String appDir = "thumbnails/";
        return (appDir + FilesystemUtil.sanitizeWebPath(assetPath));
    }
}
