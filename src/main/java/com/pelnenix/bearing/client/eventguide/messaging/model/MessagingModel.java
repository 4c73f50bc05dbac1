package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import java.util.List;

/**
 * A data-model which represents a conversation in a chat-based view.
 */
public class MessagingModel extends Model<List<Message>> {

    /**
     * The history is the source of messages and is shared with callers through getHistory, so
     * add() writes each new message to both it and the cached list.
     */
    private static final String TAG = MessagingModel.class.getSimpleName();

    private MessageHistory history;

    private List<Message> messages;

    private String selectedEventOid;

    /**
     * Set the messageHistory that will represent this model.
     * <p/>
     * This will overwrite any previous message history, unless the new history is empty.
     */
    public void setHistory(MessageHistory history) {
        // A null history always replaces the current one. The emptiness check runs only when both
        // the new and the current history are non-null.
        if (history != null && this.history != null) {

            /*
             * A history with start and end tokens of [0,0] is empty, so it must not
             * overwrite a history that is already set.
             */
            boolean isNewHistoryEmpty = history.getStartToken().getValue() == 0 && history.getEndToken().getValue() == 0;
            if (isNewHistoryEmpty) return;
        }
        this.history = history;
    }

    private void loadFromHistory() {
        if (history == null) {
            return;
        }

        messages = history.getMessages();
    }

    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        }

        return messages.size();
    }

    /**
     * Only the last message is compared with equals, so a repeat of an earlier message is not
     * caught.
     */
    private boolean isDuplicate(Message message) {
        if (getCount() > 0) {
            Message lastMessage = messages.get(getCount() - 1);
            if (lastMessage != null && lastMessage.equals(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Add a message to this model.
     */
    public boolean add(Message message) {
        // Nothing is added, and false is returned, until a history and message list exist, for a
        // null message, or for a repeat of the last message.
        if (messages != null && history != null && message != null && !isDuplicate(message)) {
            history.add(message);
            messages.add(message);
            return true;
        }

        return false;
    }

    @Override
    public Message getItem(int position) {
        if (messages == null) {
            return null;
        }

        return messages.get(position);
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        // A load already in progress is skipped. The state goes from loading to loaded within this
        // one call.
        if (isLoading()) {
            return;
        }

        setState(ModelState.loading);

        loadFromHistory();

        setState(ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return messages == null || messages.size() == 0;
    }

    public MessageHistory getHistory() {
        return history;
    }

    public void setSelectedEventOid(String selectedEventOid) {
        this.selectedEventOid = selectedEventOid;
    }

    /**
     * Adds a message received in the conversation (the history starts with it if there was none).
     */
    public void addMessage(Message message) {
        // The message must not be null while no history exists, because its channel starts the new
        // history.
        if (history == null) {
            history = MessageHistory.emptyHistory(message.getChannel());
        }
        if (messages == null) {
            messages = history.getMessages();
        }
        add(message);
    }

    /**
     * @return the attendee the current user talks to in this conversation, or null if not known yet
     */
    public Attendee getAttendee() {
        // The first message with a known other party decides. The messaging_id field is tried
        // before the oid.
        for (int i = 0; i < getCount(); i++) {
            String otherOid = getItem(i).getOtherOid(User.getInstance().getOid());
            if (otherOid != null) {
                Attendee attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", otherOid);
                return attendee != null ? attendee : Attendee.findFirstByOid(Attendee.class, otherOid);
            }
        }
        return null;
    }
}
