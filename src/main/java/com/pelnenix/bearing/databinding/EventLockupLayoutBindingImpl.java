/*
 * Binds an EventLockupViewModel to the lockup layout: the icon URL is loaded into the image view,
 * the icon's visibility follows whether that URL is non-empty, and the event name becomes the
 * title text. The model is stored but never observed, so changes inside it show only after
 * setViewModel or invalidateAll is called again.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel;

@SuppressWarnings("unchecked")
public class EventLockupLayoutBindingImpl extends EventLockupLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public EventLockupLayoutBindingImpl(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the LinearLayout root at 0, the icon at 1 and the title at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private EventLockupLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            );
        this.eventLockupIcon.setTag(null);
        this.eventLockupLayout.setTag(null);
        this.eventLockupTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 on its own still passes the 0x3 mask, so a full refresh re-reads the
                // model.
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 52 is accepted; any other id returns false, and a wrong object type throws
        // ClassCastException.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable EventLockupViewModel ViewModel) {
        // No updateRegistration call is made for the model, so its own property changes never
        // reach onFieldChange.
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelEventIconUrl = null;
        boolean viewModelIsEventIconUrlAvailable = false;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel viewModel = mViewModel;
        java.lang.String viewModelEventName = null;

        // Both flags share one mask, so any change re-reads both getters; with a null model the
        // URL and the name stay null.
        if ((dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    // read viewModel.eventIconUrl
                    viewModelEventIconUrl = viewModel.getEventIconUrl();
                    // read viewModel.eventName
                    viewModelEventName = viewModel.getEventName();
                }

            // read !TextUtils.isEmpty(viewModel.eventIconUrl)
            viewModelIsEventIconUrlAvailable = !TextUtils.isEmpty(viewModelEventIconUrl);
        }
        // TextUtils.isEmpty is true for null and for an empty string, so with no URL
        // setViewVisibility receives false while loadEventIcon still receives the null or empty
        // value.
        if ((dirtyFlags & 0x3L) != 0) {
            com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModelKt.loadEventIcon(this.eventLockupIcon, viewModelEventIconUrl);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.eventLockupIcon, viewModelIsEventIconUrlAvailable);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.eventLockupTitle, viewModelEventName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
