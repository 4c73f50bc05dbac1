/*
 * Pairs a message with an attendee and orders such pairs newest first by the message's send date.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

public class InboxItem implements Comparable<InboxItem>
{
    private static final String TAG = "InboxItem";


    private Message message;
    private Attendee attendee;


    public InboxItem(Message message, Attendee attendee)
    {
        this.message = message;
        this.attendee = attendee;
    }

    public Message getMessage()
    {
        return message;
    }

    public Attendee getAttendee()
    {
        return attendee;
    }

    /**
     * The ordering is reversed: a send date of 200 against 100 gives -1, so the later message
     * sorts first. A missing send date is logged and counts as equal.
     */
    @Override
    public int compareTo(InboxItem item)
    {
        int diff = 0;

        try {
            long time1 = getMessage().getSendDate();
            long time2 = item.getMessage().getSendDate();

            if ( time1 > time2 ) {

                diff = -1;
            }
            else if ( time1 < time2 ) {

                diff = 1;
            }
        }
        catch (JSONException e) {

            CCLogger.error(TAG, "compareTo", "Comparison failed.", e);
        }

        return diff;
    }
}
