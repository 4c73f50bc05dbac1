package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * <p>
 * This class is used to help reference a fallback image.  The themed loadable
 * is typically set to an expensive image to download and the fallback should be
 * a significantly less expensive image or shuttle image.
 * </p>
 *
 *
 */
public class PendingLoadable extends BaseLoadable {
    /**
     * The themed loadable drives path, URL, id, existence and load events. The fallback is only
     * stored and flagged.
     */
    ILoadable _themed;
    ILoadable _fallback;

    /**
     * DefaultConstructor
     *
     * @param themed   expensive image to download async
     * @param fallback fallback drawable to show when themed is processing
     */
    public PendingLoadable(ILoadable themed, ILoadable fallback) {
        // Both go through the setters, so a fallback given here is flagged just like one set
        // later.
        this.setThemed(themed);
        this.setFallback(fallback);
    }

    /**
     * Sets the fallback to the following ILoadable.  This is used to reference
     * a fallback resource in the event that the themed resource is still
     * downloading or has not been downloaded to the system yet.  The fallback
     * resource should be less expensive then the themed version to showcase
     * while downloading or if the themed resource does not exist in the file
     * system.
     *
     * @param fallback default imagetoshow, set to null if no fallback is
     *                 required.
     */
    public void setFallback(ILoadable fallback) {
        this._fallback = fallback;
        // Set the isFallback flag in BaseLoadable to keep track of what the
        // fallback is for. If it's the only image to be drawn, there is no
        //  fallback  and no need to apply the tinting mask.
        if (fallback instanceof BaseLoadable) {
            BaseLoadable baseLoadable = (BaseLoadable) this._fallback;
            baseLoadable.setIsFallback(true);
        }
    }

    /**
     * Gets the fallback ILoadable
     *
     * @return Fallback loadable
     */
    public ILoadable getFallback() {
        return this._fallback;
    }

    /**
     * Sets the themed image
     *
     * @param themed - themed expensive image
     */
    public void setThemed(ILoadable themed) {
        this._themed = themed;
    }

    /**
     * Gets the themed ILoadable
     *
     * @return Themed image
     */
    public ILoadable getThemed() {
        return this._themed;
    }

    // ====================================================================
    // ==
    // == Asset Path Handler
    // ==
    // ====================================================================

    // see ILoadable.getAssetPath()
    @Override
    public String getAssetPath() {
        // With no themed loadable the path and URL are null. The id is then 0, and exists,
        // isBundled and isIcon are false.
        return (this._themed != null ? this._themed.getAssetPath() : null);
    }

    // see ILoadable.getAssetUrl()
    @Override
    public String getAssetUrl() {
        return (this._themed != null ? this._themed.getAssetUrl() : null);
    }

    // see Object.equals()
    @Override
    public boolean equals(Object obj) {
        // Two pending loadables are equal when the themed path and URL match, with null equal only
        // to null, and tintability agrees. The fallback is never compared.
        if (obj instanceof PendingLoadable) {
            PendingLoadable compareTo = (PendingLoadable) obj;
            // Compare asset path
            if (compareTo.getAssetPath() == null) {
                if (this.getAssetPath() != null) {
                    return false;
                }
            } else if (!compareTo.getAssetPath().equals(
                    this.getAssetPath())) {
                return false;
            }

            // Compare asset url
            if (compareTo.getAssetUrl() == null) {
                if (this.getAssetUrl() != null) {
                    return false;
                }
            } else if (!compareTo.getAssetUrl().equals(
                    this.getAssetUrl())) {
                return false;
            }

            // Compare if tintable
            return this.isTintable() == compareTo.isTintable();

        } else {
            return super.equals(obj);
        }
    }

    // ====================================================================
    // ==
    // == Extended Parent Handler
    // ==
    // ====================================================================

    /**
     * Special Case: We do not know what the ID of the resource will be because
     * this is a PendingDrawable.  We will use the parent class's ID of
     * the resource so it can grab the id of the themed loadable.  If
     * id is needed for symantics then the user would use the fallback
     * or the themed to get the id of that resource.
     *
     * @see ILoadable.getId()
     */
    @Override
    public int getId() {
        return (this._themed != null ? this._themed.getId() : 0);
    }

    // see ILoadable.exists()
    @Override
    public boolean exists() {
        return (this._themed != null && this._themed.exists());
    }

    // see ILoadable.isBundled()
    @Override
    public boolean isBundled() {
        return (this._themed != null && this._themed.isBundled());
    }

    // see ILoadable.isIcon()
    @Override
    public boolean isIcon() {
        return getThemed() != null && getThemed().isIcon();
    }

    // ====================================================================
    // ==
    // == Extended Parent Notification Handler
    // ==
    // ====================================================================

    /**
     * Calls didStartLoad on the parent.  This is trigger we use
     * to update the progressstate.
     *
     * @param flag caching
     */
    @Override
    public void didStartLoad(boolean flag) {
        // Load events go only to the themed loadable, and the fallback never receives them.
        // SizedLoadable overrides these to notify its listener instead.
        if (this.getThemed() != null) {
            this.getThemed().didStartLoad(flag);
        }
    }

    /**
     * Calls didFinishLoad on the parent.  This is trigger we use
     * to update the progressstate.
     *
     * @param flag caching
     */
    @Override
    public void didFinishLoad(boolean flag) {
        if (this.getThemed() != null) {
            this.getThemed().didFinishLoad(flag);
        }
    }

    /**
     * Calls didFailLoad on the parent.  This is trigger we use
     * to update the progressstate.
     *
     * @param flag caching
     */
    @Override
    public void didFailLoad(boolean flag) {
        if (this.getThemed() != null) {
            this.getThemed().didFailLoad(flag);
        }
    }
}
