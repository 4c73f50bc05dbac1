package com.pelnenix.arch.lifecycle;

import java.util.HashMap;

/** The app's ViewModels held by ViewModelHolderFragment, by key; cleared with it. */
class ViewModelStores {
    private final HashMap<String, ViewModel> viewModels = new HashMap<>();

    ViewModel get(String key) {
        return viewModels.get(key);
    }

    void put(String key, ViewModel viewModel) {
        viewModels.put(key, viewModel);
    }

    void clear() {
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
