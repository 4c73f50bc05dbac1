package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Finds the image of a list item: which view of the row shows it ({@link #getBoundResource()}) and the
 * loadable of the item's image, from the app's or the event's files.
 */
public abstract class ImageBinder {

    private final int boundResource;
    private final DBContext.DBContextType dbContextType;

    public ImageBinder(int boundResource, DBContext.DBContextType dbContextType) {
        this.boundResource = boundResource;
        this.dbContextType = dbContextType;
    }

    /**
     * @return the id of the image view in the row, -1 for none
     */
    public int getBoundResource() {
        return boundResource;
    }

    protected DBContext.DBContextType getDBContextType() {
        return dbContextType;
    }

    /**
     * @return whether the binder knows where in an item to find its image
     */
    public abstract boolean hasLoadableKeys();

    /**
     * @return the loadable of the item's image, null if it has none
     */
    public abstract ILoadable getLoadable(Object data);
}
