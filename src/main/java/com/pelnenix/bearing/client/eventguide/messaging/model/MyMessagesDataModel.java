package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maintains a list of message histories used to display the current user's inbox.
 */
public class MyMessagesDataModel {

    private static final String TAG = MyMessagesDataModel.class.getSimpleName();

    /**
     * All gathered InboxItems that will be displayed to the user.
     */
    private List<InboxItem> inboxItems = new ArrayList<InboxItem>();

    /**
     * A collection of message histories from a user's inbox.
     */
    private final List<MessageHistory> histories = Collections.synchronizedList(new ArrayList<MessageHistory>());

    /**
     * Remove all data from this model.
     */
    public void clearData() {
        histories.clear();
        inboxItems.clear();
    }

    public void addHistory(MessageHistory messageHistory) {
        if (messageHistory == null) {
            CCLogger.error(TAG, "addHistory", "Unable to add undefined message history.");
            return;
        }

        histories.add(messageHistory);
    }

    /**
     * Adds the latest history of a channel and builds the inbox items anew.
     */
    public void addMyMessagesDataElement(MessageHistory messageHistory) {
        addHistory(messageHistory);
        // loadInboxItems appends to the current list, so the list is replaced first to avoid
        // repeating every history's item.
        inboxItems = new ArrayList<InboxItem>();
        loadInboxItems();
    }

    /**
     * Builds a sorted list of inbox items from the first message of each added history.
     */
    public void loadInboxItems() {
        // Iterating a synchronizedList needs its lock held, or a concurrent addHistory can break
        // the loop.
        synchronized (histories) {
            for (MessageHistory history : histories) {
                List<Message> messages = history.getMessages();

                if (!messages.isEmpty()) {
                    // Index 0 is taken as the latest message, so histories are expected to hold
                    // the newest message first.
                    Message latestMessage = messages.get(0);

                    /* Get the OID from the message that is not the current user */
                    String otherOid = latestMessage.getOtherOid(User.getInstance().getOid());
                    // A history with no other party produces no inbox item.
                    if (otherOid != null) {
                        setMessageReadState(otherOid, latestMessage);
                        inboxItems.add(new InboxItem(latestMessage, getAttendee(otherOid)));
                    }
                }
            }
        }

        // Items are ordered by InboxItem's own compareTo.
        Collections.sort(inboxItems);
    }

    /**
     * @return all inboxItems for this model.
     */
    public List<InboxItem> getInboxItems() {
        return inboxItems;
    }

    /**
     * Look up the attendee by oid, falling back to the messaging id.
     */
    private Attendee getAttendee(String otherOid) {
        // The oid is tried before messaging_id, the reverse of MessagingModel.getAttendee.
        Attendee attendee = Attendee.findFirstByOid(Attendee.class, otherOid);
        if (attendee == null) {
            attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", otherOid);
        }

        return attendee;
    }

    private void setMessageReadState(String otherOid, Message latestMessage) {
        try {
            // A fresh history of the channel is read for the other party. The message counts as
            // read only if that history contains it. On failure the read flag is left as it was.
            MessageHistory history = new MessageHistory(latestMessage.getChannel());
            if (history.read(otherOid)) {
                latestMessage.setRead(history.contains(latestMessage));
            }
        } catch (Exception e) {
            CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - " + e.getMessage());
        }
    }
}
