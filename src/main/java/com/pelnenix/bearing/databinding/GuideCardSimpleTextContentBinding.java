package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Base for the plain text card. It exposes the single TextView and holds the text, while the
 * implementation does the binding.
 */
public abstract class GuideCardSimpleTextContentBinding extends ViewDataBinding {

    // variables
    protected String mText;

    // viewDataBinding
    public final android.widget.TextView simpleText;

    /**
     * Bind item layout to view binding.
     *
     * @param bindingComponent {@link DataBindingComponent}.
     * @param rootView {@link View}. Item layout root view.
     * @param localFieldCount int.
     * @param simpleText {@link android.widget.TextView}.
     */
    protected GuideCardSimpleTextContentBinding(DataBindingComponent bindingComponent, View rootView, int localFieldCount
        , android.widget.TextView simpleText) {
        super(bindingComponent, rootView, localFieldCount);

        // view bindings
        this.simpleText = simpleText;
    }
}
