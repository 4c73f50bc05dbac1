/*
 * Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): Observer, told of each new LiveData value.
 * Implemented by support-fragment 28 (LoaderManagerImpl.LoaderObserver) and the app's screens.
 */
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
