/*
 * Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModelStoreOwner, implemented by
 * support-fragment 28's FragmentActivity and Fragment.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
