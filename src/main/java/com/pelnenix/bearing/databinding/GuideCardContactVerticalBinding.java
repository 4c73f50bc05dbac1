/*
 * Holds the four views of a vertical contact entry (avatar image, container layout, description
 * text and name text) as public final fields, plus the PersonViewModel that subclasses bind into
 * them. The constructor passes the local field count to ViewDataBinding and stores the views it is
 * given, with no checking of its own.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

public abstract class GuideCardContactVerticalBinding extends android.databinding.ViewDataBinding {
    protected PersonViewModel mViewModel;
    public final RoundedLoadableImageView avatarImage;
    public final LinearLayout contact;
    public final StyledTextView contactDescription;
    public final StyledTextView displayName;
    protected GuideCardContactVerticalBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , RoundedLoadableImageView avatarImage
        , LinearLayout contact
        , StyledTextView contactDescription
        , StyledTextView displayName
        ) {
        super(bindingComponent, root, localFieldCount);
        this.avatarImage = avatarImage;
        this.contact = contact;
        this.contactDescription = contactDescription;
        this.displayName = displayName;
    }
}
