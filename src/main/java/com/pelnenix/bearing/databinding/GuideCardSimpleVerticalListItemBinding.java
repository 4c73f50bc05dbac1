package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Exposes no views. The TextView is held privately by the implementation, and only the text
 * variable lives here.
 */
public abstract class GuideCardSimpleVerticalListItemBinding extends ViewDataBinding {

    // variables
    protected String mText;

    /**
     * Bind item layout to view binding.
     *
     * @param bindingComponent {@link DataBindingComponent}.
     * @param rootView {@link View}. Item layout root view.
     * @param localFieldCount int.
     */
    protected GuideCardSimpleVerticalListItemBinding(DataBindingComponent bindingComponent, View rootView, int localFieldCount
        ) {
        super(bindingComponent, rootView, localFieldCount);
    }
}
