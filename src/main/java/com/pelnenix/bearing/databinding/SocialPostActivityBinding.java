/*
 * Holds the post screen's edit box, character counter and submit button, together with the view
 * model that feeds them. The subclass stores the model in mViewModel from setViewModel.
 * getViewModel just returns that field, so it is null before the first call.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;

/** Binding of layout/social_post_activity.xml: the post screen (text, its char count, the post button). */
public abstract class SocialPostActivityBinding extends android.databinding.ViewDataBinding {
    public final EditText socialPostEditBox;
    public final TextView socialPostCharCount;
    public final Button socialPostSubmitButton;
    protected SocialPostActivityViewModel mViewModel;

    protected SocialPostActivityBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            EditText socialPostEditBox, TextView socialPostCharCount, Button socialPostSubmitButton) {
        super(bindingComponent, root, localFieldCount);
        this.socialPostEditBox = socialPostEditBox;
        this.socialPostCharCount = socialPostCharCount;
        this.socialPostSubmitButton = socialPostSubmitButton;
    }

    /**
     * Implementations store the model and mark the views for rebinding. With a null model, the
     * views keep what was last bound to them.
     */
    public abstract void setViewModel(SocialPostActivityViewModel viewModel);

    public SocialPostActivityViewModel getViewModel() {
        return mViewModel;
    }
}
