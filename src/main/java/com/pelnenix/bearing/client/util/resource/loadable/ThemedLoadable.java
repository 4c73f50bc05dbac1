package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class is a themed implementation of ILoadable
 * </p>
 *
 *
 */
public class ThemedLoadable extends BaseLoadable {

    private static final String TAG = ThemedLoadable.class.getSimpleName();

    /**
     * Both fields hold values after BucketUtil.parseBucketFlag. ListLoadable reads relPath
     * directly to build cache paths.
     */
    String remotePath;
    String relPath;

    // ==========================================================================
    // == Type Specific variable
    // ==========================================================================
    private int id;
    /**
     * Stays true only with the single-argument constructor, so getAssetPath then returns relPath
     * as given. The other constructors clear it.
     */
    private boolean isBundled = true;
    private boolean isTintable = false;

    // ==========================================================================
    // == Constructor
    // ==========================================================================

    /**
     * Default constructor
     *
     * @param relPath location of the image LOCALLY.
     */
    public ThemedLoadable(String relPath) {
        this.setAssetPath(relPath);
    }

    /**
     * Default constructor
     *
     * @param relPath - location of the image LOCALLY. Should include path
     *                relevant to bundle directory i.e.  /dir/dir/img.png
     * @param url     - remote url to give hint to where the image might be
     *                located.
     */
    public ThemedLoadable(String relPath, String url) {
        this.setAssetPath(relPath);
        this.setAssetUrl(url);
        this.setBundled(false);
    }

    /**
     * Default constructor
     *
     * @param icon - json object originally constructed for themed loading since
     *             we do not yet know the id at this time.
     */
    public ThemedLoadable(JSONObject icon) {
        // A null icon leaves path and URL null but is still marked unbundled. A missing "path"
        // logs and sets nothing. A missing "uri" keeps the path but leaves the URL unset and
        // tintable false.
        if (icon != null) {
            try {
                this.setAssetPath(icon.getString("path"));
                this.setAssetUrl(icon.getString("uri"));
                this.isTintable = icon.optBoolean("tintable", false);
            } catch (JSONException e) {
                CCLogger.warn(
                        TAG,
                        String
                                .format("There was a problem parsing the JSON = %s - %s",
                                        icon, e.getMessage())
                );
            }
        }
        // Set even after a parse failure, so a JSON-built loadable is never bundled.
        this.isBundled = false;
    }

    /**
     * Set's the id of the current loadable.
     *
     * @param id target configuration setting
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the id of the loadable, 0 if none was set.
     *
     * @return id;
     */
    @Override
    public int getId() {
        return this.id;
    }

    // ==========================================================================
    // == ILoadable Interface Handler
    // ==========================================================================

    @Override
    public String getAssetUrl() {
        return remotePath;
    }

    void setAssetUrl(String url) {
        this.remotePath = BucketUtil.parseBucketFlag(url);
    }

    public void setBundled(boolean isBundled) {
        this.isBundled = isBundled;
    }

    @Override
    public String getAssetPath() {
        // Bundled paths are returned as given; unbundled ones are expanded to a full local path.
        return (this.isBundled() ? relPath
                : FilesystemUtil.getFullLocalPathFor(relPath));
    }

    void setAssetPath(String assetPath) {
        this.relPath = BucketUtil.parseBucketFlag(assetPath);
    }

    @Override
    public boolean exists() {
        if (this.relPath != null) {
            // A bundled loadable counts as existing whenever relPath is set, whether or not the
            // file is there.
            return ((new File(this.getAssetPath())).exists() || this
                    .isBundled());
        } else {
            return false;
        }
    }

    @Override
    public boolean isBundled() {
        return this.isBundled;
    }

    // ==========================================================================
    // == Parent Object Interface Handler
    // ==========================================================================

    /**
     * Method equals (non-Javadoc)
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ThemedLoadable) {
            ThemedLoadable compareTo = (ThemedLoadable) obj;

            // The URL comparison treats two nulls as equal. The tint colour is compared with ==.
            return (compareTo.getAssetPath().equals(this.getAssetPath())
                    && (compareTo.getAssetUrl() == null ? this.getAssetUrl() == null
                            : compareTo.getAssetUrl().equals(this.getAssetUrl()))
                    && compareTo.isTintable == this.isTintable()
                    && compareTo.getThemedTintColor() == this.getThemedTintColor());
        } else {
            return super.equals(obj);
        }
    }

    // ==========================================================================
    // == Themed Prop Interface Handler
    // ==========================================================================

    /**
     * Gets if the loadable is tintable.
     *
     * @return true if it's tintable
     */
    @Override
    public boolean isTintable() {
        return isTintable;
    }

    /**
     * Gets if the loadable is an Icon.
     *
     * @return true if it's an icon.
     */
    @Override
    public boolean isIcon() {
        // Always false here; ListLoadable overrides it with a settable flag.
        return false;
    }

    // ==========================================================================
    // == Switch Momento Interface Handler
    // ==========================================================================


    /**
     * This is used to notify the parent loadable that a load has
     * started.  This should be used as an override.
     *
     * @param cached cached a boolean to denote that the download was from
     *               cache.
     */
    @Override
    public void didStartLoad(boolean cached) {
    }

    /**
     * This is used to notify the parent loadable that a load has
     * completed.  This should be used as an override.
     *
     * @param cached cached a boolean that denotes if the download was from
     *               cache.
     */
    @Override
    public void didFinishLoad(boolean cached) {
    }

    /**
     * This is used to notify the parent loadable that a load has
     * failed. This should be used as an override.
     *
     * @param cached cached a boolean that denotes if the download was from
     *               cache.
     */
    @Override
    public void didFailLoad(boolean cached) {
    }


}
