/*
 * Stand-in for android.arch.paging:runtime 1.0.1 (not served): LivePagedListBuilder, a LiveData of PagedLists.
 * When it gets its first active observer it makes a data source from the factory and a PagedList from it on the
 * paging fetch thread, and posts it; each time that data source is invalidated it does so again (at once if it
 * has active observers, else when it next gets one). Used by AttendeeListViewModel.
 */
package android.arch.paging;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    public LiveData<PagedList<Value>> build() {
        return new PagedListLiveData<>(dataSourceFactory, config);
    }

    private static final class PagedListLiveData<Key, Value> extends LiveData<PagedList<Value>> {
        private final DataSource.Factory<Key, Value> factory;
        private final PagedList.Config config;
        private final AtomicBoolean stale = new AtomicBoolean(true);

        private final Runnable compute = new Runnable() {
            @Override
            public void run() {
                while (stale.compareAndSet(true, false)) {
                    DataSource<Key, Value> dataSource = factory.create();
                    dataSource.addInvalidatedCallback(invalidated);
                    // Every list starts from the data source's initial load. After an
                    // invalidation, the library's builder instead reloads from the old list's last
                    // key.
                    PagedList<Value> list = PagedList.create(dataSource, config);
                    if (dataSource.isInvalid()) {
                        stale.set(true);
                    } else {
                        postValue(list);
                    }
                }
            }
        };

        private final DataSource.InvalidatedCallback invalidated = new DataSource.InvalidatedCallback() {
            @Override
            public void onInvalidated() {
                stale.set(true);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (hasActiveObservers()) {
                        PagedList.FETCH_EXECUTOR.execute(compute);
                    }
                });
            }
        };

        PagedListLiveData(DataSource.Factory<Key, Value> factory, PagedList.Config config) {
            this.factory = factory;
            this.config = config;
        }

        @Override
        protected void onActive() {
            if (stale.get()) {
                PagedList.FETCH_EXECUTOR.execute(compute);
            }
        }
    }
}
