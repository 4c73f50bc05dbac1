/*
 * Stand-in for android.arch.paging:common 1.0.1 (not served): DataSource, a source of pages of data that can be
 * invalidated (its data changed: whoever pages it makes a new one from its Factory). Extended through
 * PositionalDataSource by AttendeeListDataSource; Factory is extended by AttendeeListDataSourceFactory.
 */
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }

    interface InvalidatedCallback {
        void onInvalidated();
    }

    private final AtomicBoolean invalid = new AtomicBoolean();
    private final CopyOnWriteArrayList<InvalidatedCallback> invalidatedCallbacks = new CopyOnWriteArrayList<>();

    DataSource() {
    }

    /** Marks this source stale (any thread): its lists stop loading and a new source is made from the factory. */
    public void invalidate() {
        if (invalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : invalidatedCallbacks) {
                callback.onInvalidated();
            }
        }
    }

    boolean isInvalid() {
        return invalid.get();
    }

    void addInvalidatedCallback(InvalidatedCallback callback) {
        invalidatedCallbacks.add(callback);
    }
}
