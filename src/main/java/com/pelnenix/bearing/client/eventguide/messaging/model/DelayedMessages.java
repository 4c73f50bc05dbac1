/*
 * Holds, per channel name, messages whose sender cannot yet be matched to a stored Attendee by
 * messaging id. MessageHistory.getMessages calls delay on each parsed message while synchronized
 * on one shared instance. getReadyMessages then reports which held messages now have a known
 * sender.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DelayedMessages extends HashMap<String, ArrayList<Message>>
{
    /**
     * Returns true and keeps the message, at most once per equals, when its sender id is
     * non-empty, matches no attendee and is not the current user's oid. When the sender is known
     * or is the user, the message is dropped from the channel's held list and false is returned.
     * An empty sender id or a JSON error also yields false.
     */
    public boolean delay(Message message)
    {
        try {
            String sender_oid = message.getSenderOid();

            if (TextUtils.isEmpty(sender_oid)) {
                return false;
            }

            String channel = message.getChannel();
            Attendee sender = Attendee.findFirstByField(Attendee.class, "messaging_id", sender_oid);
            if ((sender == null) && (!User.getInstance().getOid().equals(sender_oid))) {

                ArrayList<Message> messages = getMessages(channel);
                if (!messages.contains(message)) {

                    messages.add(message);
                }

                return true;
            }
            else {

                remove(channel, message);
            }
        }
        catch (JSONException jsonException) {}

        return false;
    }

    /**
     * Only lists ready messages; they stay held until delay or remove drops them.
     */
    public List<Message> getReadyMessages(String channel)
    {
        ArrayList<Message> messages = getMessages(channel);
        List<Message> result = new ArrayList<>();

        for(Message message : messages) {

            try {
                String sender_oid = message.getSenderOid();

                if (TextUtils.isEmpty(sender_oid)) {
                    continue;
                }

                Attendee sender = Attendee.findFirstByField(Attendee.class, "messaging_id", sender_oid);
                if (sender != null) {

                    result.add(message);
                }
            }
            catch (JSONException jsonException) {}
        }

        return result;
    }

    /**
     * Creates and stores an empty list on first use, so even a read adds a key for the channel.
     */
    public ArrayList<Message> getMessages(String channel)
    {
        ArrayList<Message> messages = get(channel);

        if (messages == null) {

            messages = new ArrayList<>();
            put(channel, messages);
        }

        return messages;
    }

    /**
     * Uses super.get so that removing from a channel never seen adds no empty list.
     */
    public boolean remove(String channel, Message message)
    {
        ArrayList<Message> messages = super.get(channel);

        boolean result = false;
        if(messages != null) {

            result = messages.remove(message);
        }

        return result;
    }

}
