/*
 * Stand-in for android.arch.lifecycle:livedata 1.1.1 (not served): Transformations.map, a LiveData holding
 * func(value) of a source LiveData. It listens to the source only while it has active observers itself, and maps
 * each source value once (on the main thread). Called by AttendeeListViewModel.
 */
package android.arch.lifecycle;

import android.arch.core.util.Function;

public class Transformations {

    private Transformations() {
    }

    public static <X, Y> LiveData<Y> map(LiveData<X> source, Function<X, Y> func) {
        return new MappedLiveData<>(source, func);
    }

    private static final class MappedLiveData<X, Y> extends LiveData<Y> implements Observer<X> {
        private final LiveData<X> source;
        private final Function<X, Y> func;
        private int mappedSourceVersion = -1;

        MappedLiveData(LiveData<X> source, Function<X, Y> func) {
            this.source = source;
            this.func = func;
        }

        @Override
        protected void onActive() {
            source.observeForever(this);
        }

        @Override
        protected void onInactive() {
            source.removeObserver(this);
        }

        @Override
        public void onChanged(X value) {
            // re-observing hands back a value already mapped: skip it
            if (source.getVersion() == mappedSourceVersion) {
                return;
            }
            mappedSourceVersion = source.getVersion();
            setValue(func.apply(value));
        }
    }
}
