/*
 * Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModel, an object kept in a ViewModelStore
 * across configuration changes; onCleared is called when its store is cleared (the owning activity or fragment is
 * finished). Extended by the app's view models and by support-fragment 28 (LoaderManagerImpl.LoaderViewModel).
 */
package android.arch.lifecycle;

public abstract class ViewModel {

    /** Called once when the store holding this model is cleared: release what the model holds. */
    protected void onCleared() {
    }
}
