/*
 * Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModelStore, the ViewModels of one
 * activity or fragment by key. Created, kept across configuration changes and cleared by support-fragment 28
 * (FragmentActivity, Fragment, FragmentManagerImpl); filled by ViewModelProvider.
 */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {

    private final HashMap<String, ViewModel> viewModels = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel old = viewModels.put(key, viewModel);
        if (old != null && old != viewModel) {
            old.onCleared();
        }
    }

    final ViewModel get(String key) {
        return viewModels.get(key);
    }

    /** Clears every model held (onCleared) and empties the store. */
    public final void clear() {
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
