/*
 * Exposes the avatar, name, organization and the accept and ignore buttons of a pending-contact
 * row. It declares setters for the Contact shown and for the PendingContactItemViewModel that
 * handles the buttons. The two inflate overloads build the row from its layout, the shorter one
 * passing the default binding component, so callers get an implementing instance without naming
 * its class.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.view.RoundedLoadableImageView;

public abstract class ListItemMyContactPendingContactBinding extends android.databinding.ViewDataBinding {
    /**
     * Contact last passed to setContact, which the implementing class reads when it fills the
     * name, organization and avatar.
     */
    protected Contact mContact;
    protected PendingContactItemViewModel mViewModel;
    public final Button ccPendingContactAccept;
    public final RoundedLoadableImageView ccPendingContactAvatar;
    public final Button ccPendingContactIgnore;
    public final TextView ccPendingContactName;
    public final TextView ccPendingContactOrganization;
  /**
   * Stores the five row views passed in by the implementing class. The first three arguments go
   * unchanged to ViewDataBinding.
   */
  protected ListItemMyContactPendingContactBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , Button ccPendingContactAccept
        , RoundedLoadableImageView ccPendingContactAvatar
        , Button ccPendingContactIgnore
        , TextView ccPendingContactName
        , TextView ccPendingContactOrganization
        ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ccPendingContactAccept = ccPendingContactAccept;
    this.ccPendingContactAvatar = ccPendingContactAvatar;
    this.ccPendingContactIgnore = ccPendingContactIgnore;
    this.ccPendingContactName = ccPendingContactName;
    this.ccPendingContactOrganization = ccPendingContactOrganization;
  }
    public abstract void setContact(Contact contact);
    public abstract void setViewModel(PendingContactItemViewModel viewModel);

    public static ListItemMyContactPendingContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * The cast assumes the layout is bound by a subclass of this class. Any other binding type
     * registered for the layout would fail here with a ClassCastException.
     */
    public static ListItemMyContactPendingContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ListItemMyContactPendingContactBinding)android.databinding.DataBindingUtil.<ListItemMyContactPendingContactBinding>inflate(inflater, com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact, root, attachToRoot, bindingComponent);
    }
}
