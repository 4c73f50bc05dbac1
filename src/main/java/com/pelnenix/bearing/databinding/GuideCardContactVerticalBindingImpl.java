/*
 * Binds a PersonViewModel onto a vertical contact entry. The avatar loads from the model's image
 * URL with a round default avatar as placeholder. The name and description texts take the model's
 * strings and are flagged visible only when non-empty, and a tap on the container calls
 * navigateToDetailPage. setViewModel marks dirty bit 0x1 and invalidateAll sets bit 0x2;
 * executeBindings rebinds the model on either bit and attaches the click listener only on 0x2.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel;

public class GuideCardContactVerticalBindingImpl extends GuideCardContactVerticalBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No id-only views: every view that mapBindings collects is a bound one, in slots 0 to 3.
        sViewsWithIds = null;
    }
    private final android.view.View.OnClickListener mCallback11;

    public GuideCardContactVerticalBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Four slots: container at 0, avatar at 1, name at 2 and description at 3, per the casts
        // below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private GuideCardContactVerticalBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (com.pelnenix.view.StyledTextView) bindings[3]
            , (com.pelnenix.view.StyledTextView) bindings[2]
            );
        this.avatarImage.setTag(null);
        this.contact.setTag(null);
        this.contactDescription.setTag(null);
        this.displayName.setTag(null);
        setRootTag(root);
        // Source id 1 routes taps back to _internalCallbackOnClick; the listener is made once and
        // reused.
        mCallback11 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Runs after the callback is built, so the first pass, seeing bit 0x2, can attach it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A full refresh; the 0x3 mask in executeBindings includes this bit, so the model
                // is rebound as well.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while either bit is set, that is, from a setViewModel or invalidateAll until
            // the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 52 is accepted; any other id returns false without touching state.
        if (52 == variableId) {
            setViewModel((PersonViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(PersonViewModel ViewModel) {
        // Stored first so the rebind scheduled below reads the new model;
        // notifyPropertyChanged(52) tells observers of this binding that the variable changed.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable fields are tracked (local field count 0).
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a model set during the update leaves a new bit
            // and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel viewModel = mViewModel;
        java.lang.String viewModelDisplayName = null;
        java.lang.String viewModelDescription = null;
        java.lang.String viewModelImageUrl = null;
        boolean viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt0 = false;
        boolean viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt0 = false;
        boolean viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt01 = false;
        boolean viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt01 = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null model leaves all three strings null; TextUtils.isEmpty(null) is true, so
                // both visibility flags end false and the avatar gets a null URL. Example: name
                // "Host" and description "" make the name flag true and the description flag
                // false.
                if (viewModel != null) {
                    // read viewModel.getDisplayName()
                    viewModelDisplayName = viewModel.getDisplayName();
                    // read viewModel.getDescription()
                    viewModelDescription = viewModel.getDescription();
                    // read viewModel.getImageUrl()
                    viewModelImageUrl = viewModel.getImageUrl();
                }


                // read TextUtils.isEmpty(viewModel.getDisplayName())
                viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt0 = android.text.TextUtils.isEmpty(viewModelDisplayName);
                // read TextUtils.isEmpty(viewModel.getDescription())
                viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt0 = android.text.TextUtils.isEmpty(viewModelDescription);


                // read !TextUtils.isEmpty(viewModel.getDisplayName())
                viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt01 = !viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt0;
                // read !TextUtils.isEmpty(viewModel.getDescription())
                viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt01 = !viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt0;
        }

        if ((dirtyFlags & 0x3L) != 0) {

                com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImageWithPlaceHolder(this.avatarImage, viewModelImageUrl, com.pelnenix.bearing.R.drawable.default_avatar_round);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.contactDescription, viewModelDescription);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.contactDescription, viewModelDescriptionIsEmptyJavaLangStringViewModelDescriptionInt01);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.displayName, viewModelDisplayName);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.displayName, viewModelDisplayNameIsEmptyJavaLangStringViewModelDisplayNameInt01);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // Attached only on a full invalidation; later model changes need no new listener
            // because the callback reads mViewModel at tap time.
            this.contact.setOnClickListener(mCallback11);
        }
    }
    /**
     * sourceId is unchecked since there is one callback, and a null model at tap time makes the
     * tap do nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel viewModel = mViewModel;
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
