/*
 * Binds a pending-contact row. It finds the six views of the layout, tracks changed inputs in a
 * bit set, and on each rebind copies the name, organization and avatar URL from the Contact into
 * the views. Setters record a dirty bit, notify property listeners and request a rebind.
 * executeBindings later reads and clears the bits under the object's lock and updates only the
 * views those bits cover. Taps on the row and the two buttons arrive through three OnClickListener
 * callbacks with source ids 1 to 3, which _internalCallbackOnClick turns into calls on the current
 * view model.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.model.Contact;

public class ListItemMyContactPendingContactBindingImpl extends ListItemMyContactPendingContactBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Both tables are null, so mapBindings collects only the views tagged for binding: six of
     * them, at indexes 0 to 5.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    // all bits set until the first bind
    private long mDirtyFlags = 0xffffffffffffffffL;
    // click listeners: the row (details), accept, ignore
    private final View.OnClickListener mCallback1;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback3;

    public ListItemMyContactPendingContactBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The private constructor casts each array index to its view type: 0 is the root, 1 the
        // avatar, 2 the name, 3 the organization, 4 accept and 5 ignore. The layout's binding
        // order must match these indexes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ListItemMyContactPendingContactBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.Button) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // Clearing the tags removes the markers mapBindings used to find the views, once the views
        // are captured in fields.
        this.ccPendingContactAccept.setTag(null);
        this.ccPendingContactAvatar.setTag(null);
        this.ccPendingContactIgnore.setTag(null);
        this.ccPendingContactName.setTag(null);
        this.ccPendingContactOrganization.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 3);
        // Leaves only bit 0x4 set. executeBindings reads that bit both as "refresh contact fields"
        // (through mask 0x5) and as "attach click listeners".
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, so pending contact or view-model bits are
                // replaced. The contact fields are still refreshed because mask 0x5 includes 0x4.
                mDirtyFlags = 0x4L;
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            if (7 == variableId) {
                setContact((Contact) variable);
            }
            else if (52 == variableId) {
                setViewModel((PendingContactItemViewModel) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    /**
     * Sets bit 0x1, which mask 0x5 picks up on the next bind. Passing null makes that bind hand
     * null name, organization and avatar URL to the views.
     */
    public void setContact(Contact Contact) {
        this.mContact = Contact;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    /**
     * Sets bit 0x2, which no branch of executeBindings tests. The new model takes effect through
     * the click handler, which reads mViewModel when a tap happens.
     */
    public void setViewModel(PendingContactItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed inside the lock, so a setter running during the bind
        // sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String contactFullNameWithSuffix = null;
        java.lang.String contactOrganizationName = null;
        java.lang.String contactAvatarUrl = null;
        com.pelnenix.bearing.client.model.Contact contact = mContact;

        // Mask 0x5 covers the contact bit and the invalidate bit. For example, after setViewModel
        // alone the flags are 0x2, and 0x2 & 0x5 is 0, so the texts and avatar stay as they were.
        if ((dirtyFlags & 0x5L) != 0) {
                if (contact != null) {
                    // read contact.fullNameWithSuffix()
                    contactFullNameWithSuffix = contact.fullNameWithSuffix();
                    // read contact.organizationName
                    contactOrganizationName = contact.getOrganizationName();
                    // read contact.avatarUrl
                    contactAvatarUrl = contact.getAvatarUrl();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel.loadAvatarImage(this.ccPendingContactAvatar, contactAvatarUrl);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccPendingContactName, contactFullNameWithSuffix);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccPendingContactOrganization, contactOrganizationName);
        }
        // Only invalidateAll sets 0x4, so the listeners are attached on the first bind and after
        // later invalidations, not on each contact change.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
            this.ccPendingContactAccept.setOnClickListener(mCallback2);
            this.ccPendingContactIgnore.setOnClickListener(mCallback3);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int mSourceId , android.view.View callbackArg_0) {
        // The model is read at tap time, so a view model set after the listeners were attached is
        // still used. With no model, the tap is ignored.
        com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel viewModel = mViewModel;
        if ((viewModel) == (null)) {
            return;
        }
        switch(mSourceId) {
            // Source 1 is the whole row and passes the tapped view to the model. Sources 2 and 3
            // are the accept and ignore buttons and take no arguments.
            case 1: {
                // viewModel.viewContactDetail(view)
                viewModel.viewContactDetail(callbackArg_0);
                break;
            }
            case 2: {
                // viewModel.acceptContact()
                viewModel.acceptContact();
                break;
            }
            case 3: {
                // viewModel.ignoreContact()
                viewModel.ignoreContact();
                break;
            }
        }
    }

    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): contact
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
