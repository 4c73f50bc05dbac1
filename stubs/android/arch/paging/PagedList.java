/*
 * Stand-in for android.arch.paging:common 1.0.1 (not served): PagedList, a list read page by page from a
 * PositionalDataSource. It is made on the fetch thread with the data source's initial load; then, on the main
 * thread, loadAround(index) (call it when an item is shown) loads the pages within prefetchDistance of index that
 * are not loaded yet, on the fetch thread, and stores them on the main thread, telling the registered Callbacks.
 * With placeholders the list has the full count from the start (items not loaded yet are null) and pages report
 * onChanged; without them it holds what is loaded from the start and grows at its end (onInserted). Once its data
 * source is invalidated it loads no more. Config.Builder is used by AttendeeListViewModel; the list is handed out
 * by LivePagedListBuilder.
 */
package android.arch.paging;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PagedList<T> extends AbstractList<T> {

    /** Runs the data source's loads, one at a time, off the main thread. */
    static final Executor FETCH_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "paging-fetch");
        thread.setDaemon(true);
        return thread;
    });

    public static class Config {
        final int pageSize;
        final int prefetchDistance;
        final int initialLoadSize;
        final boolean enablePlaceholders;

        Config(int pageSize, boolean enablePlaceholders) {
            this.pageSize = pageSize;
            this.prefetchDistance = pageSize;
            this.initialLoadSize = pageSize * 3;
            this.enablePlaceholders = enablePlaceholders;
        }

        public static final class Builder {
            private int pageSize = -1;
            private boolean enablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                this.pageSize = pageSize;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be set");
                }
                return new Config(pageSize, enablePlaceholders);
            }
        }
    }

    /** Told on the main thread of items loaded into the list. */
    public abstract static class Callback {
        /** Placeholders at these positions now hold loaded items. */
        public abstract void onChanged(int position, int count);

        /** Items were added at these positions (lists without placeholders). */
        public abstract void onInserted(int position, int count);
    }

    private final PositionalDataSource<T> dataSource;
    private final Config config;
    private final Object[] items;
    private final boolean[] pageRequested;
    private int loadedEnd;
    private boolean appending;
    private boolean endReached;
    private final List<WeakReference<Callback>> callbacks = new ArrayList<>();

    private PagedList(PositionalDataSource<T> dataSource, Config config, List<T> initial, int position,
            int totalCount) {
        this.dataSource = dataSource;
        this.config = config;
        items = new Object[totalCount];
        for (int i = 0; i < initial.size(); i++) {
            items[position + i] = initial.get(i);
        }
        loadedEnd = position + initial.size();
        pageRequested = new boolean[(totalCount + config.pageSize - 1) / config.pageSize];
        for (int page = position / config.pageSize; page * config.pageSize < loadedEnd; page++) {
            pageRequested[page] = true;
        }
        endReached = loadedEnd == totalCount;
    }

    /** Makes a list with the data source's initial load; call off the main thread. */
    static <K, T> PagedList<T> create(DataSource<K, T> source, Config config) {
        if (!(source instanceof PositionalDataSource)) {
            throw new IllegalArgumentException("Only PositionalDataSource can be paged: " + source);
        }
        final PositionalDataSource<T> dataSource = (PositionalDataSource<T>) source;
        final int pageSize = config.pageSize;
        int requestedLoadSize = (config.initialLoadSize + pageSize - 1) / pageSize * pageSize;
        final Object[][] result = new Object[1][];
        dataSource.loadInitial(
                new PositionalDataSource.LoadInitialParams(0, requestedLoadSize, pageSize, config.enablePlaceholders),
                new PositionalDataSource.LoadInitialCallback<T>() {
                    @Override
                    public void onResult(List<T> data, int position, int totalCount) {
                        if (position < 0 || totalCount < 0 || position + data.size() > totalCount) {
                            throw new IllegalArgumentException("Initial result of " + data.size() + " items at "
                                    + position + " does not fit in a list of " + totalCount);
                        }
                        result[0] = new Object[]{new ArrayList<>(data), position, totalCount};
                    }
                });
        if (result[0] == null) {
            throw new IllegalStateException("loadInitial returned without calling back: " + dataSource);
        }
        @SuppressWarnings("unchecked")
        List<T> data = (List<T>) result[0][0];
        return new PagedList<>(dataSource, config, data, (Integer) result[0][1], (Integer) result[0][2]);
    }

    @Override
    public int size() {
        return config.enablePlaceholders ? items.length : loadedEnd;
    }

    /** The item at index, or null where a placeholder stands for an item not loaded yet. */
    @SuppressWarnings("unchecked")
    @Override
    public T get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        return (T) items[index];
    }

    /** Loads the pages near index that are not loaded yet; main thread. */
    public void loadAround(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        if (dataSource.isInvalid()) {
            return;
        }
        int pageSize = config.pageSize;
        if (config.enablePlaceholders) {
            int firstPage = Math.max(0, index - config.prefetchDistance) / pageSize;
            int lastPage = Math.min(items.length - 1, index + config.prefetchDistance) / pageSize;
            for (int page = firstPage; page <= lastPage; page++) {
                if (!pageRequested[page]) {
                    pageRequested[page] = true;
                    loadRange(page * pageSize);
                }
            }
        } else if (!appending && !endReached && index + config.prefetchDistance >= loadedEnd) {
            appending = true;
            loadRange(loadedEnd);
        }
    }

    public void addWeakCallback(Callback callback) {
        callbacks.add(new WeakReference<>(callback));
    }

    public void removeWeakCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback registered = callbacks.get(i).get();
            if (registered == null || registered == callback) {
                callbacks.remove(i);
            }
        }
    }

    private void loadRange(final int start) {
        final int count = Math.min(config.pageSize, items.length - start);
        FETCH_EXECUTOR.execute(() -> {
            if (dataSource.isInvalid()) {
                return;
            }
            dataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, count),
                    new PositionalDataSource.LoadRangeCallback<T>() {
                        @Override
                        public void onResult(List<T> data) {
                            final List<T> page = new ArrayList<>(data);
                            new Handler(Looper.getMainLooper()).post(() -> onRangeLoaded(start, page));
                        }
                    });
        });
    }

    private void onRangeLoaded(int start, List<T> page) {
        appending = false;
        if (dataSource.isInvalid()) {
            return;
        }
        int count = Math.min(page.size(), items.length - start);
        for (int i = 0; i < count; i++) {
            items[start + i] = page.get(i);
        }
        if (config.enablePlaceholders) {
            if (count > 0) {
                for (Callback callback : liveCallbacks()) {
                    callback.onChanged(start, count);
                }
            }
        } else if (count == 0) {
            endReached = true;
        } else {
            loadedEnd = start + count;
            endReached = loadedEnd == items.length;
            for (Callback callback : liveCallbacks()) {
                callback.onInserted(start, count);
            }
        }
    }

    private List<Callback> liveCallbacks() {
        List<Callback> live = new ArrayList<>();
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback callback = callbacks.get(i).get();
            if (callback == null) {
                callbacks.remove(i);
            } else {
                live.add(0, callback);
            }
        }
        return live;
    }
}
