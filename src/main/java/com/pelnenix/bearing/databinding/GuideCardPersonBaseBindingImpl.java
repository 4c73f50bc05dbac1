/*
 * Binds a SpeakerViewModel onto a horizontal person entry. The image loads from the model's image
 * URL, the title shows the display name and the subtext shows the description. A tap on the outer
 * layout calls navigateToDetailPage. setViewModel marks dirty bit 0x1 and invalidateAll sets bit
 * 0x2; executeBindings rebinds on either bit and attaches the listener only on 0x2. No visibility
 * is set here.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel;

public class GuideCardPersonBaseBindingImpl extends GuideCardPersonBaseBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // person_text_layout is found only by id and lands in slot 4, after the four bound views
        // in slots 0 to 3; it is the one view whose tag is not cleared below.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.person_text_layout, 4);
    }
    private final android.view.View.OnClickListener mCallback29;

    public GuideCardPersonBaseBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five slots: outer layout at 0, image at 1, title at 2, subtext at 3 and text layout at
        // 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private GuideCardPersonBaseBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (com.pelnenix.view.StyledTextView) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (com.pelnenix.view.StyledTextView) bindings[2]
            );
        this.personImage.setTag(null);
        this.personLayoutHorizontal.setTag(null);
        this.personSubtext.setTag(null);
        this.personTitle.setTag(null);
        setRootTag(root);
        mCallback29 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Runs once the callback exists, so the first pass sees bit 0x2 and attaches it.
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
        // Only variable id 52 is accepted; other ids return false.
        if (52 == variableId) {
            setViewModel((SpeakerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(SpeakerViewModel ViewModel) {
        // Set before bit 0x1 so the requested pass reads this model; null is accepted and binds
        // null texts and a null image URL.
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
        // Copied and cleared under the lock, so a setViewModel made during the update schedules
        // its own pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel viewModel = mViewModel;
        java.lang.String viewModelDisplayName = null;
        java.lang.String viewModelDescription = null;
        java.lang.String viewModelImageUrl = null;

        if ((dirtyFlags & 0x3L) != 0) {



                if (viewModel != null) {
                    // read viewModel.getDisplayName()
                    viewModelDisplayName = viewModel.getDisplayName();
                    // read viewModel.getDescription()
                    viewModelDescription = viewModel.getDescription();
                    // read viewModel.getImageUrl()
                    viewModelImageUrl = viewModel.getImageUrl();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

                com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.personImage, viewModelImageUrl);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personSubtext, viewModelDescription);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personTitle, viewModelDisplayName);
        }
        // Only a full invalidation attaches the listener; the callback reads mViewModel when
        // tapped, so later models need no new one.
        if ((dirtyFlags & 0x2L) != 0) {

            this.personLayoutHorizontal.setOnClickListener(mCallback29);
        }
    }
    /**
     * sourceId is not checked because there is one callback; a null model at tap time means
     * nothing happens.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel viewModel = mViewModel;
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
