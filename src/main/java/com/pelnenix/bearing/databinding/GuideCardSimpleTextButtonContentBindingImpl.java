/*
 * Binds a text-and-button view model to a constraint layout. The view model's text and action text
 * fill the two text views, the text view's visibility follows whether its text is non-empty, and
 * clicks on the action button go to the view model's onClick. setViewModel sets dirty bit 0x1 and
 * requests a rebind, while invalidateAll sets bit 0x2, which also re-attaches the click listener.
 * executeBindings takes and clears the bits under the object lock, then reads the view model and
 * pushes its values to the views.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class GuideCardSimpleTextButtonContentBindingImpl extends GuideCardSimpleTextButtonContentBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // listeners
    private final android.view.View.OnClickListener mCallback1;

    public GuideCardSimpleTextButtonContentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three is the size of the bindings array, with slots 0, 1 and 2 holding the layout, the
        // text view and the button; sIncludes and sViewsWithIds are null, so no included layouts
        // or id-only views are looked up.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private GuideCardSimpleTextButtonContentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.support.constraint.ConstraintLayout) bindings[0]
            , (com.pelnenix.view.StyledMaterialButton) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Each bound view's tag is reset to null once the views have been collected into the
        // array.
        this.layoutSimpleTextButtonContent.setTag(null);
        this.simpleAction.setTag(null);
        this.simpleText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Schedules the first full bind, which sets both texts and attaches mCallback1.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because bit 0x2 alone covers everything:
                // executeBindings tests 0x3 for the texts and 0x2 for the listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set, whether from setViewModel or invalidateAll, means executeBindings
            // has not yet consumed it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 52 is accepted; any other id returns false and leaves the binding
        // unchanged.
        if (52 == variableId) {
            // A variable of any other type fails this cast with a ClassCastException.
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 refreshes the texts and visibility but not the click listener, which only
            // bit 0x2 attaches.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable fields are registered and there is nothing
        // to react to.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the bits in one locked step means a setViewModel arriving mid-bind
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelText = null;
        java.lang.String viewModelActionText = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel viewModel = mViewModel;
        boolean viewModelTextIsNotEmpty = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // With no view model both strings stay null, so the texts are cleared and
                // viewModelTextIsNotEmpty becomes false, since TextUtils.isEmpty treats null as
                // empty.
                if (viewModel != null) {
                    // read viewModel.actionText
                    viewModelActionText = viewModel.getActionText();
                    // read viewModel.text
                    viewModelText = viewModel.getText();
                }


                // read !TextUtils.isEmpty(viewModel.text)
                viewModelTextIsNotEmpty = !android.text.TextUtils.isEmpty(viewModelText);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleAction, viewModelActionText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleText, viewModelText);
            // Receives true only for a non-null, non-empty text.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.simpleText, viewModelTextIsNotEmpty);
        }
        // The listener reads mViewModel at click time, so a later view model change needs no new
        // listener and only a full rebind re-attaches it.
        if ((dirtyFlags & 0x2L) != 0) {

            this.simpleAction.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // mViewModel is read once into a local, so the null check and the call see the same
        // object; a click with no view model does nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClick(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
