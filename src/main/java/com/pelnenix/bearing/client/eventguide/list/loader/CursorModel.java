package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses own the cursor. All counts come from the tracker and read 0 until it is set.
 */
public abstract class CursorModel<T> extends Model<T> {

    protected PositionTracker tracker;
    protected List<String> sectionHeaders;

    // *** available properties ***

    public abstract Cursor getMergeCursor();

    public abstract Uri getContentUri();

    // *** public api (model implementation api) ***

    /**
     * Returns a count of the number of non-section header records in the model.
     *
     * @return int
     */
    public int getRecordCount() {
        // 0 before any tracker exists.
        return tracker == null ? 0 : tracker.getDataCount();
    }

    /**
     * Returns a count of the number of section headers in the model.
     *
     * @return int
     */
    public int getSectionHeaderCount() {
        return tracker == null ? 0 : tracker.getHeaderCount();
    }

    protected List<String> getSectionHeaders() {
        // Created lazily, once, and the same list is returned after that, so callers add to the
        // shared instance.
        if (sectionHeaders == null) {
            sectionHeaders = new ArrayList<String>();
        }

        return sectionHeaders;
    }

    /**
     * @see Model#hasMore()
     */
    @Override
    public boolean hasMore() {
        // Never pages by default. PagedListAdapter adds its loading row only for models that
        // override this.
        return false;
    }

    // *** model api (component api) ***

    /**
     * @see Model#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Same as getCount() == 0, so it is also true before the tracker exists.
        return getCount() == 0 ? true : false;
    }

    /**
     * Returns the number of rows in the position tracker.
     */
    @Override
    public int getCount() {
        // There may be no data yet, so make sure we don't get into trouble.
        return tracker == null ? 0 : tracker.size();
    }

    public abstract void closeCursor();

    /**
     * Always throws here. A subclass must override it for a content change to produce a reloadable
     * copy.
     */
    public Object cleanDuplicate() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("not implemented");
    }

    public abstract boolean isClosed();

    public abstract boolean hasCursor();
}
