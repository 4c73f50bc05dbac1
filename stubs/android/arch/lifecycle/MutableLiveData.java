/*
 * Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): MutableLiveData, a LiveData whose value
 * anyone may set (main thread) or post (any thread). Used by the app's view models and data source factories and
 * by support-fragment 28 (Fragment's view lifecycle owner, LoaderManagerImpl.LoaderInfo extends it).
 */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
