/*
 * Declares the one text view and the view-model slot of a guide-card content layout. inflate
 * builds the binding from that layout through DataBindingUtil, and getViewModel returns whatever a
 * subclass has placed in mViewModel.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/guide_card_simple_text_action_content.xml: a text of a guide card that acts when tapped. */
public abstract class GuideCardSimpleTextActionContentBinding extends ViewDataBinding {
    /**
     * Set once by the constructor from the inflated layout and never reassigned, so callers can
     * hold on to it for the binding's lifetime.
     */
    public final android.widget.TextView simpleActionText;
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel mViewModel;

    protected GuideCardSimpleTextActionContentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.TextView simpleActionText) {
        super(bindingComponent, root, localFieldCount);
        this.simpleActionText = simpleActionText;
    }

    /**
     * Uses the default binding component. When attachToRoot is true, the inflated view is added to
     * root as well as returned.
     */
    public static GuideCardSimpleTextActionContentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.guide_card_simple_text_action_content, root, attachToRoot);
    }

    public abstract void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel);

    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel getViewModel() {
        return mViewModel;
    }
}
