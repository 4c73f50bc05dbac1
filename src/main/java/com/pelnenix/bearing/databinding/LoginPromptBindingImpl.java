/*
 * Fills the login prompt from a LoginPromptViewModel and routes its two button taps back to that
 * model. setViewModel records bit 0x1 and invalidateAll sets 0x2. executeBindings takes and clears
 * the bits under lock, loads icon and title when either bit is set and a model is present, and
 * attaches the listeners only for 0x2. Taps arrive with source id 1 for log in and 2 for not now.
 * Each first resolves an event guide controller from the tapped view's context, then calls the
 * model.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class LoginPromptBindingImpl extends LoginPromptBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    private final android.widget.LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private final View.OnClickListener mCallback2;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LoginPromptBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // There are five bound views: index 0 is the root LinearLayout, and the private
        // constructor casts 1 as the icon, 2 the title, 3 the log-in button and 4 the not-now
        // button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private LoginPromptBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[2]);
        this.loginPromptEventIcon.setTag(null);
        this.loginPromptLogin.setTag(null);
        this.loginPromptNotNow.setTag(null);
        this.loginPromptTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Source ids 1 and 2 select the log-in and not-now branches in _internalCallbackOnClick.
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces pending bits with 0x2. Because the content check uses mask 0x3, a full
            // invalidate still reloads icon and title when a model is set.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 52 is the only variable id this layout accepts. A wrongly typed object throws
        // ClassCastException from the cast.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.account.LoginPromptViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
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
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
        // Mask 0x3 joins the model bit and the invalidate bit. With a null model, the icon and
        // title keep whatever they last showed.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.loginPromptEventIcon, viewModel.getEventIconUrl());
            // The title string resource is read through the title view's resources and handed to
            // eventTitle, whose result becomes the shown text.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.loginPromptTitle, viewModel.eventTitle(this.loginPromptTitle.getResources().getString(com.pelnenix.bearing.R.string.login_prompt_title)));
        }
        // Only bit 0x2 attaches the listeners, so this happens on the first bind and after
        // invalidateAll, not on each model change.
        if ((dirtyFlags & 0x2L) != 0) {
            this.loginPromptLogin.setOnClickListener(mCallback1);
            this.loginPromptNotNow.setOnClickListener(mCallback2);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                // mViewModel is read at tap time, so the latest model handles the tap. With none
                // set, the tap does nothing.
                if (mViewModel != null) {
                    mViewModel.onLogin(mViewModel.getEventGuideController(callbackArg_0.getContext()));
                }
                break;
            }
            case 2: {
                if (mViewModel != null) {
                    mViewModel.close(mViewModel.getEventGuideController(callbackArg_0.getContext()));
                }
                break;
            }
        }
    }
}
