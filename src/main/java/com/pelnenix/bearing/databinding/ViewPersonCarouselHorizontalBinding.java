/*
 * Holds one horizontal carousel entry, a round image, a title and a subtext line, along with the
 * PersonCarouselViewModel they show. Callers inflate it from view_person_carousel_horizontal and
 * pass the model to setViewModel. getViewModel returns mViewModel, which this class never writes,
 * so it is null until a subclass stores the model.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/view_person_carousel_horizontal.xml: an attendee of a horizontal person carousel. */
public abstract class ViewPersonCarouselHorizontalBinding extends ViewDataBinding {
    public final com.pelnenix.view.RoundedLoadableImageView personCarouselImage;
    public final android.widget.TextView personCarouselSubtext;
    public final android.widget.TextView personCarouselTitle;
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel mViewModel;

    protected ViewPersonCarouselHorizontalBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, com.pelnenix.view.RoundedLoadableImageView personCarouselImage, android.widget.TextView personCarouselSubtext, android.widget.TextView personCarouselTitle) {
        super(bindingComponent, root, localFieldCount);
        this.personCarouselImage = personCarouselImage;
        this.personCarouselSubtext = personCarouselSubtext;
        this.personCarouselTitle = personCarouselTitle;
    }

    /**
     * DataBindingUtil inflates the layout and returns its binding. With attachToRoot false, the
     * caller must add the root view to a parent itself.
     */
    public static ViewPersonCarouselHorizontalBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.view_person_carousel_horizontal, root, attachToRoot);
    }

    public abstract void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel);

    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel getViewModel() {
        return mViewModel;
    }
}
