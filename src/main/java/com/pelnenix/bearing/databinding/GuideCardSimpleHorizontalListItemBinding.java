/*
 * Abstract binding for a horizontal list item that shows a single string. The subclass's setText
 * stores the string in mText, getText returns it, and inflate creates the item layout through
 * DataBindingUtil.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/guide_card_simple_horizontal_list_item.xml: a text item of a horizontal guide card list. */
public abstract class GuideCardSimpleHorizontalListItemBinding extends ViewDataBinding {
    protected String mText;

    /**
     * Exposes no views; the subclass keeps its own references to the layout's views.
     */
    protected GuideCardSimpleHorizontalListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public static GuideCardSimpleHorizontalListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.guide_card_simple_horizontal_list_item, root, attachToRoot);
    }

    public abstract void setText(String text);

    public String getText() {
        return mText;
    }
}
