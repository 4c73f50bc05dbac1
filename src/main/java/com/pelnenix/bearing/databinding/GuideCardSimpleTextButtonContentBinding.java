/*
 * Holds the root layout, button and text view of a guide-card content layout, plus a protected
 * slot for its SimpleTextButtonViewModel. The views arrive through the constructor, and the file
 * offers no inflate helper or setter, so filling mViewModel is left to subclasses.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel;
import com.pelnenix.view.StyledMaterialButton;

/** Binding of layout/guide_card_simple_text_button_content.xml: a text above a button in a guide card. */
public abstract class GuideCardSimpleTextButtonContentBinding extends ViewDataBinding {
    /**
     * Root constraint layout of the card content, exposed so callers can reach the container as
     * well as the button and text.
     */
    public final ConstraintLayout layoutSimpleTextButtonContent;
    public final StyledMaterialButton simpleAction;
    public final TextView simpleText;
    protected SimpleTextButtonViewModel mViewModel;

    protected GuideCardSimpleTextButtonContentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ConstraintLayout layoutSimpleTextButtonContent, StyledMaterialButton simpleAction, TextView simpleText) {
        super(bindingComponent, root, localFieldCount);
        this.layoutSimpleTextButtonContent = layoutSimpleTextButtonContent;
        this.simpleAction = simpleAction;
        this.simpleText = simpleText;
    }
}
