/*
 * Holds a SponsorViewModel and the FrameLayout root of a featured-sponsor item. Subclasses bind
 * the model and pass the view in, and the constructor stores it after handing the local field
 * count to ViewDataBinding.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel;

public abstract class GuideCardFeaturedSponsorsItemBinding extends android.databinding.ViewDataBinding {
    protected SponsorViewModel mViewModel;
    public final FrameLayout featuredSponsor;
    protected GuideCardFeaturedSponsorsItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , FrameLayout featuredSponsor
        ) {
        super(bindingComponent, root, localFieldCount);
        this.featuredSponsor = featuredSponsor;
    }
}
