/*
 * Wraps a drawable resource id and has no file path or url.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that is a drawable resource of the app.
 */
public class ResLoadable extends BaseLoadable {
    private final int id;

    public ResLoadable(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public boolean exists() {
        // Id 0 names no resource, so it counts as missing.
        return id != 0;
    }

    @Override
    public boolean isBundled() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by id alone, with the id as the hash, so tint and fallback flags are not compared.
        return obj instanceof ResLoadable && ((ResLoadable) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
