/*
 * Binds a SponsorViewModel onto a featured-sponsor tile. The inner image gets the sponsor's name
 * as its content description and loads the asset URL with a placeholder, and a tap on the frame
 * calls navigateToDetailPage. setViewModel marks dirty bit 0x1 and invalidateAll sets bit 0x2;
 * executeBindings consumes them, attaching the listener only on 0x2 and rebinding the image on
 * either bit.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel;

public class GuideCardFeaturedSponsorsItemBindingImpl extends GuideCardFeaturedSponsorsItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * The image in slot 1 has no public field in the base class, so it is kept privately here.
     */
    private final android.widget.ImageView mboundView1;
    private final android.view.View.OnClickListener mCallback10;

    public GuideCardFeaturedSponsorsItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two slots: the frame at 0 and the image at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private GuideCardFeaturedSponsorsItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[0]
            );
        this.featuredSponsor.setTag(null);
        this.mboundView1 = (android.widget.ImageView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        mCallback10 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Runs after the callback exists, so the first pass under bit 0x2 can attach it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Variable id 52 only; any other id returns false and leaves state as it is.
        if (52 == variableId) {
            setViewModel((SponsorViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(SponsorViewModel ViewModel) {
        // Stored before bit 0x1 is marked so the scheduled pass reads it; a null model gives a
        // null name and a null URL.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and reset under the lock, so a change that arrives during the
            // update sets a new bit for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel viewModel = mViewModel;
        java.lang.String viewModelGetAssetUrl = null;
        java.lang.String viewModelGetName = null;

        if ((dirtyFlags & 0x3L) != 0) {



                if (viewModel != null) {
                    // read viewModel.getAssetUrl()
                    viewModelGetAssetUrl = viewModel.getAssetUrl();
                    // read viewModel.getName()
                    viewModelGetName = viewModel.getName();
                }
        }
        // The listener is attached before the image is bound, but only on a full invalidation; the
        // callback reads mViewModel at tap time, so model changes need no new listener.
        if ((dirtyFlags & 0x2L) != 0) {

            this.featuredSponsor.setOnClickListener(mCallback10);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // setContentDescription arrived with API level 4, so the call is skipped on older SDK
            // builds.
            if (getBuildSdkInt() >= 4) {
                this.mboundView1.setContentDescription(viewModelGetName);
            }
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImageWithPlaceHolder(this.mboundView1, viewModelGetAssetUrl, com.pelnenix.bearing.R.drawable.featured_sponsor_place_holder);
        }
    }
    /**
     * sourceId is ignored since there is one callback; a null model makes the tap a no-op.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {



            viewModel.navigateToDetailPage(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
