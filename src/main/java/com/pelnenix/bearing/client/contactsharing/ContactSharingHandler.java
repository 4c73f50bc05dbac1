package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * The contact sharing actions of the contact screens: refresh the contacts from the server, accept or ignore the
 * contacts that shared their details with the user, and the link to a contact's details.
 */
public class ContactSharingHandler {

    private final ContactShareSyncHelper helper = ContactShareSyncHelper.getInstance();

    /**
     * Fetches the received and shared contacts into the contacts table, then tells the callback.
     */
    public void refreshContacts(HttpClientResultCallback callback) {
        helper.getAllContacts(callback);
    }

    /**
     * Sends the attendee a contact request: the user's details are shared with them, who see it pending, and the
     * attendee is kept here as a requested contact.
     *
     * @return the status the contact now has
     */
    public Contact.Status sendContactRequest(Attendee attendee) {
        Contact contact = DTOMapper.getContact(attendee);
        contact.setStatus(Contact.Status.requested);
        contact.setSharedOrReceived(Contact.SharedOrReceived.shared);
        contact.save();
        helper.sendShareRequest(attendee, contact);
        return Contact.Status.requested;
    }

    /**
     * Accepts the pending contacts with these oids: they become the user's contacts here at once, and on the server.
     *
     * @return the status the contacts now have
     */
    public Contact.Status acceptPendingContacts(String... contactOids) {
        for (String oid : contactOids) {
            Contact contact = Contact.findFirstByOid(Contact.class, oid);
            if (contact != null) {
                contact.setStatus(Contact.Status.accepted);
                contact.save();
                helper.acceptShareRequest(contact, ContactShareSyncHelper.AcceptAsyncDispatchCallback.class);
                BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.MAKE_CONNECTION);
            }
        }
        return Contact.Status.accepted;
    }

    /**
     * Ignores the pending contacts with these oids: they are removed here, and ignored on the server.
     *
     * @return the status the contacts now have
     */
    public Contact.Status ignorePendingContacts(String... contactOids) {
        for (String oid : contactOids) {
            Contact contact = Contact.findFirstByOid(Contact.class, oid);
            if (contact != null) {
                helper.ignoreShareRequest(contact, ContactShareSyncHelper.IgnoreAsyncDispatchCallback.class);
            }
        }
        return Contact.Status.ignored;
    }

    /**
     * @return the nx url of the contact's details
     */
    public String getNxUrlForContact(String contactOid) {
        return NavigatorUrl.detailUrlWithTableNameAndOid("contacts", contactOid);
    }
}
