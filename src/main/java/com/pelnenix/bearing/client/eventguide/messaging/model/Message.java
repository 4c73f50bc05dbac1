/*
 * Represents one chat message as a JSONObject whose keys text, sender_oid, receiver_oid, send_date
 * and event_oid hold its data; the channel name and read flag are kept only as Java fields. The
 * oid getters turn an attendee oid containing a dash into that attendee's messaging id through a
 * stored lookup. getType, getOtherOid, equals and hashCode all build on those resolved ids, so
 * comparing or hashing a message may query attendee storage.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends JSONObject
{
    private static final String TAG = "Message";


    /**
     * The int values feed into hashCode and equals, so a sent copy and a received copy of the same
     * content differ.
     */
    public enum Type
    {
        SENT(0),
        RECEIVED(1);

        private int val;

        Type(int val)
        {
            this.val = val;
        }

        public int getVal()
        {
            return val;
        }
    }

    private String channel;
    private boolean read;

    /**
     * Copies data by reparsing its string form, so later changes to data do not reach this
     * message. The string comes from New Relic's JSONObject instrumentation.
     */
    public Message(String channel, JSONObject data) throws JSONException
    {
        super((data instanceof JSONObject) ? JSONObjectInstrumentation.toString(data) : data.toString());

        setChannel(channel);
    }

    /**
     * A null text, oid or event oid is simply not stored, and the matching getter then throws
     * JSONException.
     */
    public Message(String channel, String text, String sender_oid, String receiver_oid, long sendDate, String eventOid) throws JSONException
    {
        setChannel(channel);
        setText(text);
        setSenderOid(sender_oid);
        setReceiverOid(receiver_oid);
        setSendDate(sendDate);
        setEventOid(eventOid);
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getText() throws JSONException
    {
        return getString("text");
    }

    public void setText(String text) throws JSONException
    {
        if ( text != null ) {

            put("text", text);
        }
    }

    /**
     * A value containing a dash is read as an attendee oid and replaced by that attendee's
     * messaging id; if no attendee matches, the empty string is returned. A value without a dash
     * is returned as it is, and a missing key throws.
     */
    public String getSenderOid() throws JSONException
    {
        String oid = getString("sender_oid");
        if ( oid.contains("-") ) {

            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if ( attendee != null ) {

                oid = attendee.getMessagingId();
            }
            else {

                oid = "";
                CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
            }
        }

        return oid;
    }

    public void setSenderOid(String senderOid) throws JSONException
    {
        if ( senderOid != null ) {

            put("sender_oid", senderOid);
        }
    }

    /**
     * Resolved exactly like the sender id: dash means attendee oid, no match gives the empty
     * string.
     */
    public String getReceiverOid() throws JSONException
    {
        String oid = getString("receiver_oid");
        if ( oid.contains("-") ) {

            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if ( attendee != null ) {

                oid = attendee.getMessagingId();
            }
            else {

                oid = "";
                CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
            }
        }

        return oid;
    }

    public void setReceiverOid(String receiverOid) throws JSONException
    {
        if ( receiverOid != null ) {

            put("receiver_oid", receiverOid);
        }
    }

    public long getSendDate() throws JSONException
    {
        return getLong("send_date");
    }

    public void setSendDate(long sendDate) throws JSONException
    {
        put("send_date", sendDate);
    }

    /**
     * SENT only when the resolved sender id equals the current user's oid; a different, empty or
     * missing sender gives RECEIVED.
     */
    public Type getType()
    {
        Type type = Type.RECEIVED;

        try {
            String sender_oid = getSenderOid();
            if ( sender_oid != null &&
                 sender_oid.equals(User.getInstance().getOid()) ) {

                type = Type.SENT;
            }
        }
        catch (JSONException e) {

            CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
        }

        return type;
    }

    public void setEventOid(String eventOid) throws JSONException
    {
        if ( eventOid != null ) {

            put("event_oid", eventOid);
        }
    }

    public String getEventOid() throws JSONException
    {
        return getString("event_oid");
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public boolean isRead()
    {
        return read;
    }

    /**
     * Returns the party that is not oid, and only when oid matches exactly one side. Example:
     * sender a, receiver b and oid a give b. Oid c gives null, as do sender and receiver both
     * being a, or a missing field.
     */
    public String getOtherOid(String oid)
    {
        String otherOid = null;

        try {
            String sender_oid = getSenderOid();
            String receiver_oid = getReceiverOid();

            if ( sender_oid != null &&
                 receiver_oid != null &&
                 (sender_oid.equals(oid) ||
                  receiver_oid.equals(oid)) &&
                 !(sender_oid.equals(oid) &&
                   receiver_oid.equals(oid)) ) {

                if ( sender_oid.equals(oid) ) {

                    otherOid = receiver_oid;
                }
                else {

                    otherOid = sender_oid;
                }
            }
        }
        catch (JSONException e) {

            CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", e);
        }

        return otherOid;
    }

    /**
     * Mixes the same fields that equals compares and skips any that is missing. The send date is
     * truncated to int before mixing.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((channel == null) ? 0 : channel.hashCode());
        try { String eventOid = getEventOid(); result = prime * result + ((eventOid == null) ? 0 : eventOid.hashCode()); } catch (JSONException e) { }
        try { String senderOid = getSenderOid(); result = prime * result + ((senderOid == null) ? 0 : senderOid.hashCode()); } catch (JSONException e) { }
        try { String receiverOid = getReceiverOid(); result = prime * result + ((receiverOid == null) ? 0 : receiverOid.hashCode()); } catch (JSONException e) { }
        try { String text = getText(); result = prime * result + ((text == null) ? 0 : text.hashCode()); } catch (JSONException e) { }
        try { result = prime * result + (int) ((getSendDate())); } catch (JSONException e) { }
        result = prime * result + getType().getVal();

        return result;
    }

    /**
     * Two distinct messages are equal only if channel, event oid, resolved sender and receiver
     * ids, text, send date and type all match. A field missing from either side makes them
     * unequal. DelayedMessages relies on this to avoid holding duplicates.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }

        Message other = (Message) obj;
        if (channel == null) {
            if (other.channel != null) { return false; }
        }
        else if (!channel.equals(other.channel)) {return false; }

        try {
            if (getEventOid() == null) {
                if (other.getEventOid() != null) { return false; }
            } else if (!getEventOid().equals(other.getEventOid())) {
                return false;
            }
        }
        catch (JSONException e) { return false; }

        try {
            if (getSenderOid() == null) {
                if (other.getSenderOid() != null) { return false; }
            } else if (!getSenderOid().equals(other.getSenderOid())) {
                return false;
            }
        }
        catch (JSONException e) { return false; }

        try { if (!getReceiverOid().equals(other.getReceiverOid())) { return false; } }
        catch (JSONException e) { return false; }

        try {
            if (getText() == null) {
                if (other.getText() != null) { return false; }
            } else if (!getText().equals(other.getText())) {
                return false;
            }
        }
        catch (JSONException e) { return false; }

        try { if (getSendDate() != other.getSendDate()) { return false; } }
        catch (JSONException e) { return false; }

        int type = getType().getVal();
        int otherType = other.getType().getVal();
        if ( type != otherType ) {

            return false;
        }

        return true;
    }

}
