/*
 * Holds the photo fragment's add-photo prompt and photo view, together with the view model that
 * decides which of them shows. inflate builds it from social_post_photo_fragment, and the subclass
 * writes mViewModel from setViewModel. This class has no getter, so callers keep their own
 * reference to the model.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;

/** Binding of layout/social_post_photo_fragment.xml: the post's photo, or the box to add one. */
public abstract class SocialPostPhotoFragmentBinding extends android.databinding.ViewDataBinding {
    public final TextView socialPostAddPhoto;
    public final ImageView socialPostPhoto;
    protected SocialPostPhotoFragmentViewModel mViewModel;

    protected SocialPostPhotoFragmentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            TextView socialPostAddPhoto, ImageView socialPostPhoto) {
        super(bindingComponent, root, localFieldCount);
        this.socialPostAddPhoto = socialPostAddPhoto;
        this.socialPostPhoto = socialPostPhoto;
    }

    public static SocialPostPhotoFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.social_post_photo_fragment, root, attachToRoot);
    }

    /**
     * Implementations register the model for changes and rebind both views. With a null model, the
     * views keep their last state.
     */
    public abstract void setViewModel(SocialPostPhotoFragmentViewModel viewModel);
}
